/*
 * An action that is its own menu creator for a tool bar drop-down. The menu is built from the menu
 * manager on first request and reused until it is disposed. Clicking the button itself opens the
 * same menu just below the tool item.
 */
package io.toro.coder.ui.control;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A tool bar drop-down whose menu holds the actions of {@link #getMenuManager()}. The button opens
 * the menu too.
 */
public class MenuDropDownAction extends Action implements IMenuCreator {
    private final Control parent;
    private final MenuManager menuManager = new MenuManager();
    private Menu menu;

    public MenuDropDownAction(Control parent, String id, String toolTipText, ImageDescriptor imageDescriptor) {
        // Null text with the drop-down style gives a tool item that shows the image and an arrow.
        super(null, AS_DROP_DOWN_MENU);
        this.parent = parent;
        setId(id);
        setToolTipText(toolTipText);
        setImageDescriptor(imageDescriptor);
        setMenuCreator(this);
    }

    public MenuManager getMenuManager() {
        return menuManager;
    }

    @Override
    public Menu getMenu(Control control) {
        if (menu == null || menu.isDisposed()) {
            // The menu is created on the parent given to the constructor, not on the control
            // passed in, and is rebuilt only after it has been disposed.
            menu = menuManager.createContextMenu(parent);
        }
        return menu;
    }

    @Override
    public Menu getMenu(Menu parentMenu) {
        // Null means the action offers no cascading submenu when it is placed inside another menu.
        return null;
    }

    @Override
    public void runWithEvent(Event event) {
        // Only a click on a tool item opens the menu; other widgets leave the event unhandled.
        if (event.widget instanceof ToolItem) {
            ToolItem toolItem = (ToolItem) event.widget;
            Rectangle bounds = toolItem.getBounds();
            Menu dropDownMenu = getMenu(toolItem.getParent());
            // Bounds are relative to the tool bar, so its bottom-left corner is converted to
            // display coordinates. An item at x 20, y 0 that is 24 high opens the menu at tool bar
            // point (20, 24).
            dropDownMenu.setLocation(toolItem.getParent().toDisplay(bounds.x, bounds.y + bounds.height));
            dropDownMenu.setVisible(true);
        }
    }

    @Override
    public void dispose() {
        menuManager.dispose();
        // Dropping the reference makes the next getMenu build a fresh menu from the manager.
        menu = null;
    }
}
