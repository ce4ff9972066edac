package io.toro.coder.ui.control.tab;

import java.util.List;

import org.eclipse.swt.widgets.Control;

/**
 * A section of a tabbed property sheet that can take the focus.
 */
public interface TabbedPropertySection {

    List<Control> getFocusableControls();
}
