/*
 * A property sheet page that, on focus, walks the current tab's sections in order. It gives focus
 * to the first control of the first TabbedPropertySection that accepts it, and falls back to the
 * default behaviour when none does.
 */
package io.toro.coder.ui.control.tab;

import java.util.List;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.properties.tabbed.ISection;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabContents;

/**
 * A tabbed property sheet page that gives the focus to the first focusable control of its current
 * tab's {@link TabbedPropertySection}s.
 */
public class TabbedPropertySheetPage extends org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage {

    public TabbedPropertySheetPage(ITabbedPropertySheetPageContributor contributor) {
        super(contributor);
    }

    @Override
    public void setFocus() {
        TabContents tab = getCurrentTab();
        // With no current tab, the loop is skipped and the default focus handling runs.
        if (tab != null) {
            for (ISection section : tab.getSections()) {
                if (section instanceof TabbedPropertySection) {
                    List<Control> controls = ((TabbedPropertySection) section).getFocusableControls();
                    // Only the first control of each section is tried. A section with an empty
                    // list, or whose first control refuses focus, passes the turn to the next
                    // section.
                    if (!controls.isEmpty() && controls.get(0).setFocus()) {
                        return;
                    }
                }
            }
        }
        // Reached when no section took the focus.
        super.setFocus();
    }
}
