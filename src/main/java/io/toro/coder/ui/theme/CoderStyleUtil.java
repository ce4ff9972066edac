package io.toro.coder.ui.theme;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Styles controls alike.
 */
public final class CoderStyleUtil {

    private CoderStyleUtil() {
    }

    /**
     * A flat tool bar of buttons: it takes its parent's background and shows the hand cursor.
     */
    public static void styleFlatButton(ToolBar toolBar) {
        toolBar.setBackground(toolBar.getParent().getBackground());
        toolBar.setCursor(toolBar.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
    }
}
