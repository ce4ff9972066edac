package io.toro.coder.ui.util;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Control;

/**
 * Shows and hides controls of a grid layout: a hidden control gives up its space.
 */
public final class GridUtil {

    private GridUtil() {
    }

    public static void exclude(Control control) {
        setExcluded(control, true);
    }

    public static void include(Control control) {
        setExcluded(control, false);
    }

    public static void setExcluded(Control control, boolean excluded) {
        GridData gridData = control.getLayoutData() instanceof GridData ? (GridData) control.getLayoutData()
                : new GridData();
        gridData.exclude = excluded;
        control.setLayoutData(gridData);
        control.setVisible(!excluded);
    }
}
