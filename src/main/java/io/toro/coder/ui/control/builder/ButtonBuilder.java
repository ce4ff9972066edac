/*
 * Builder for push buttons. newButton creates the button with its text at once, and
 * selectionListener adds listeners, returning the builder for chaining before build.
 */
package io.toro.coder.ui.control.builder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ButtonBuilder extends ControlBuilder<Button, ButtonBuilder> {

    private ButtonBuilder(Button button) {
        super(button);
    }

    public static ButtonBuilder newButton(Composite parent, String text) {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        return new ButtonBuilder(button);
    }

    public ButtonBuilder selectionListener(SelectionListener listener) {
        // Each call adds another listener; earlier ones are kept, not replaced.
        control.addSelectionListener(listener);
        return this;
    }
}
