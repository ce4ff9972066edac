package io.toro.coder.ui.control.builder;

import org.eclipse.swt.widgets.Control;

/**
 * Sets up a control that exists from the builder's start; {@link #build()} hands it on.
 */
public abstract class ControlBuilder<C extends Control, B extends ControlBuilder<C, B>> {
    protected final C control;

    protected ControlBuilder(C control) {
        this.control = control;
    }

    @SuppressWarnings("unchecked")
    public B layoutData(Object layoutData) {
        control.setLayoutData(layoutData);
        return (B) this;
    }

    public C build() {
        return control;
    }
}
