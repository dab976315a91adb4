/*
 * Callback pair: fills a ToolBar with buttons, then receives each pressed label.
 */
package ui;

interface ToolBarInterface {
    abstract void buttonPressed(String name);
    abstract void initializeButtons(ToolBar toolBar);
}
