/*
 * Creates a plain composite under the parent at once. layout sets its layout and returns the
 * builder, so layoutData and build can follow in one chain.
 */
package io.toro.coder.ui.control.builder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

public class CompositeBuilder extends ControlBuilder<Composite, CompositeBuilder> {

    private CompositeBuilder(Composite composite) {
        super(composite);
    }

    public static CompositeBuilder newComposite(Composite parent) {
        return new CompositeBuilder(new Composite(parent, SWT.NONE));
    }

    public CompositeBuilder layout(Layout layout) {
        control.setLayout(layout);
        return this;
    }
}
