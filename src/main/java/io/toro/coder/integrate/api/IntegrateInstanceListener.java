package io.toro.coder.integrate.api;

/**
 * Told when Integrate instances are added, removed, connected or disconnected.
 */
@FunctionalInterface
public interface IntegrateInstanceListener {

    void integrateInstanceChanged(IntegrateInstanceChangedEvent event);
}
