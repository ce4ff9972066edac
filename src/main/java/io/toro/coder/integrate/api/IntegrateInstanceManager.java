package io.toro.coder.integrate.api;

import io.toro.integrate.core.IntegrateApiFactory;

import java.util.Optional;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Reaches the servers of the Integrate instances.
 */
@Component(service = IntegrateInstanceManager.class)
public class IntegrateInstanceManager {

    @Reference
    private IntegrateInstanceStore integrateInstanceStore;

    /**
     * The APIs of the instance's server; empty while the instance is not connected.
     */
    public Optional<IntegrateApiFactory> getApiFactory(IntegrateInstance instance) {
        if (!instance.isConnected()) {
            return Optional.empty();
        }
        return Optional.of(new IntegrateApiFactory(instance.getUrl()));
    }

    public IntegrateInstanceStore getIntegrateInstanceStore() {
        return integrateInstanceStore;
    }
}
