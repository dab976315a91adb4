/*
 * Provides a toolbar panel whose buttons send their label text to buttonPressed, which clears the
 * draft tool's asset, undoes, groups or ungroups. Buttons react on mouse press rather than on
 * action events. addScrollbars can instead switch the panel to a 3x3 grid of nine scrollbars
 * seeded from initialValues, and their drags report back through scrollbarAdjusted.
 */
package ui;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;

public class Buttons extends Panel {
  public static final boolean RESEARCH_MODE = false;

  public static Applet applet;

  Main target;
  TextField filename;

  public static Font font = new Font("Helvetica", Font.PLAIN, 12);

  public Buttons(Main target) {
    this.target = target;
    setLayout(new FlowLayout());

    setBackground(Color.lightGray);

    add(new MyButton("init"));
    add(new MyButton("undo"));
    add(new MyButton("group"));
    add(new MyButton("ungroup"));
  }

  /**
   * Matches on the exact label string, so renaming a button breaks its dispatch unless this method
   * changes too; unknown labels do nothing.
   */
  public void buttonPressed(String name) {
    if (name.equals("init")) {
      DraftTool.draftTool.asset.clear();
      // Repaints the main frame so the emptied asset is shown at once.
      Main.frame.repaint();
    }
    
    if (name.equals("undo")) {
      Main.main.undo();
    }
    
    if (name.equals("group"))
      DraftTool.draftTool.group();
    if (name.equals("ungroup"))
      DraftTool.draftTool.ungroup();
  }

  public void paint(Graphics g) {
    Rectangle r = getBounds();
    g.setColor(Color.lightGray);
    g.draw3DRect(0, 0, r.width, r.height, false);
  }

  class MyButton extends Button {
    MyButton(String label) {
      setFont(font);
      setLabel(label);
      addMouseListener(new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
          buttonPressed(getLabel());
        }
      });
    }
  }

  class ToggleButton extends Button implements MouseListener {
    String label1, label2;

    ToggleButton(String label1, String label2) {
      this.label1 = label1;
      this.label2 = label2;
      setFont(font);
      setLabel(label1);
      addMouseListener(this);
    }

    /**
     * Dispatches the current label first and then flips to the other one, so the next press sends
     * the alternate action.
     */
    public void mousePressed(MouseEvent e) {
      buttonPressed(getLabel());
      if (getLabel() == label1) {
        setLabel(label2);
      } else {
        setLabel(label1);
      }
    }

    public void mouseReleased(MouseEvent e) {} 
    public void mouseClicked(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}
  }


  public int[] initialValues = new int[] {
   0xFE, 0xEB, 0xDD,
   0xD0, 0x8B, 0x61,
   0xFD, 0xD7, 0xC4
  };

  public void addScrollbars() {
    // Replaces the toolbar's flow layout; a second call would add nine more scrollbars and rebind
    // the array to them.
    setLayout(new GridLayout(3, 3));
    scrollbars = new MyScrollbar[9];

    for (int i = 0; i < 9; i++) {
      scrollbars[i] = new MyScrollbar("" + i, initialValues[i]);
      add(scrollbars[i]);
    }
  }

  MyScrollbar[] scrollbars;
  class MyScrollbar extends Scrollbar {
    String label;

    MyScrollbar(String _label, int v) {
      // AWT caps the value at maximum minus visible amount, so the reachable range is 0 to 265 −
      // 10 = 255.
      super(HORIZONTAL, v, 10, 0, 265);
      label = _label;

      addMouseMotionListener(new MouseMotionAdapter() {
      public void mouseDragged(MouseEvent e) {
          // Reports only on drags, so clicks on the arrows or track send no update.
          scrollbarAdjusted(label, getValue());
        }
      });
    }
  }

  /**
   * Requires addScrollbars to have run, since scrollbars stays null until then; reads all nine
   * current values on each call.
   */
  public void scrollbarAdjusted(String label, int value) {
    int[] colors = new int[9];
    for (int i = 0; i < 9; i++)
      colors[i] = scrollbars[i].getValue();
  }
}
