/*
 * Builds an AWT menu bar with a File menu and an Option menu, and acts as the single action
 * listener for their items. Each item is a MyMenuItem that registers the bar when it is created,
 * and actionPerformed chooses a handler by comparing the item's label text, so a label and its
 * branch string must match exactly.
 */
package ui;

import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class MyMenuBar extends MenuBar
  implements ActionListener 
{

    Main target;
    /**
     * Assigned before any item is built, because MyMenuItem registers this reference as its
     * listener.
     */
    MyMenuBar myMenuBar;
    
    MyMenuBar(Main target) 
    {
        
        this.target = target;
        myMenuBar = this;
        Menu menu = new Menu("File");
        add(menu);
        menu.add( new MyMenuItem("init") );

        menu.add(new MyMenuItem("open") );
        menu.add(new MyMenuItem("save") );
        menu.add(new MyMenuItem("exit") );


        Menu option = new Menu("Option");
        add(option);
        option.add(new MyMenuItem("show/hide handle") );

    }
    
    
    MenuItem openMenuItem = new MenuItem();
    
    MenuItem exitMenuItem = new MenuItem();


    class MyMenuItem extends MenuItem
    {
        MyMenuItem(String  label)
        {
            setLabel(label);
            addActionListener(myMenuBar);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) 
    {
        
        // The instanceof check limits handling to items built by this class.
        if (event.getSource() instanceof MyMenuItem)
        {
            String label = ((MyMenuItem) event.getSource()).getLabel();
            
            if (label.equals("init")) 
            {
                // reset
                DraftTool.draftTool.asset.clear();


                Main.frame.repaint();
            }
            else if ( label.equals("open")) 
            {
                DraftTool.draftTool.load();
            }
            else if ( label.equals("save")) 
            {
                DraftTool.draftTool.save();
            }
            else if ( label.equals("save as")) 
            {
                target.saveas();
            }
            else if ( label.equals("exit")) 
            { 
                // Ends the JVM at once; nothing is saved first.
                System.exit(0);     
            }
            else if (label.equals ("style")) target.change_style();
            else if ( label.equals("show/hide handle")) 
            { target.toggle_show_hide_handle(); }
        }
    }
     
    
}
