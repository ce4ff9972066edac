package io.toro.coder.ui.util;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * A {@link SelectionListener} that a lambda can be: only {@link #widgetSelected} is its own.
 */
@FunctionalInterface
public interface ISelectionListener extends SelectionListener {

    @Override
    void widgetSelected(SelectionEvent e);

    @Override
    default void widgetDefaultSelected(SelectionEvent e) {
    }
}
