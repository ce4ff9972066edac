/*
 * Creates a bordered, single-line text field at once; any further setup goes through layoutData or
 * the built control.
 */
package io.toro.coder.ui.control.builder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class TextBuilder extends ControlBuilder<Text, TextBuilder> {

    private TextBuilder(Text text) {
        super(text);
    }

    public static TextBuilder newText(Composite parent) {
        return new TextBuilder(new Text(parent, SWT.BORDER));
    }
}
