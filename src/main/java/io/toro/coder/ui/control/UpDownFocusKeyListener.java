package io.toro.coder.ui.control;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Control;

/**
 * The up and down arrow keys move the focus to the target, e.g. from a search field to its
 * results.
 */
public class UpDownFocusKeyListener extends KeyAdapter {
    private final Control target;

    public UpDownFocusKeyListener(Control target) {
        this.target = target;
    }

    @Override
    public void keyPressed(KeyEvent e) {
        if (e.keyCode == SWT.ARROW_DOWN || e.keyCode == SWT.ARROW_UP) {
            target.setFocus();
        }
    }
}
