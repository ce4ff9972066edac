package io.toro.coder.integrate.api;

import java.util.EventObject;

/**
 * The instances of an {@link IntegrateInstanceStore} have changed.
 */
public class IntegrateInstanceChangedEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public IntegrateInstanceChangedEvent(IntegrateInstanceStore source) {
        super(source);
    }
}
