/*
 * Keeps a snapshot mapping each Integrate instance's name to whether it is connected, and after
 * each workspace change compares it with a fresh one to decide whether to notify listeners.
 * activate takes the first snapshot and then registers for post-change resource events.
 * resourceChanged rebuilds the snapshot and also fires when a changed project's delta reaches its
 * integrate.properties; it stores the new map before telling each listener. The lookup methods
 * scan the workspace projects afresh on every call and do not read the snapshot.
 */
package io.toro.coder.integrate.api;

import io.toro.coder.filesystem.resources.CoderResourceUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;

/**
 * The Integrate instances of the workspace. It follows the workspace, and tells its listeners when
 * an instance project is added, removed, opened or closed, or its {@code integrate.properties}
 * changes.
 */
@Component(service = IntegrateInstanceStore.class)
public class IntegrateInstanceStore implements IResourceChangeListener {
    /**
     * A copy-on-write list lets a listener add or remove listeners while resourceChanged is
     * notifying, since forEach walks the list as it stood when the walk began.
     */
    private final List<IntegrateInstanceListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * The instances by name, with whether each is connected, as last told to the listeners.
     */
    private Map<String, Boolean> connectedByName;

    @Activate
    void activate() {
        // The snapshot is taken before registering. Without it, the first event would compare
        // against null, fail the equals check and always notify.
        connectedByName = getConnectedByName();
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
    }

    @Deactivate
    void deactivate() {
        // Only the workspace registration is dropped; listeners added earlier stay in the list.
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
    }

    public List<IntegrateInstance> getInstances() {
        return Arrays.stream(ResourcesPlugin.getWorkspace().getRoot().getProjects())
                .filter(CoderResourceUtil::isIntegrateInstanceProject)
                .map(IntegrateInstance::new)
                .collect(Collectors.toList());
    }

    public Optional<IntegrateInstance> getInstanceByName(String name) {
        // Empty when no instance project has exactly that name; the comparison is case-sensitive.
        return getInstances().stream().filter(instance -> instance.getName().equals(name)).findFirst();
    }

    public Optional<IntegrateInstance> getInstanceByLocation(String location) {
        // The location is the full workspace path, such as "/name", compared as an exact string.
        return getInstances().stream().filter(instance -> instance.getLocation().equals(location)).findFirst();
    }

    public void addIntegrateInstanceListener(IntegrateInstanceListener listener) {
        listeners.add(listener);
    }

    public void removeIntegrateInstanceListener(IntegrateInstanceListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void resourceChanged(IResourceChangeEvent event) {
        Map<String, Boolean> current = getConnectedByName();
        // The root delta's affected children are project deltas. findMember is non-null when the
        // delta reaches integrate.properties directly under that project. For example, editing the
        // url in /a/integrate.properties notifies listeners even though a's connected flag stays
        // true.
        boolean propertiesChanged = Arrays.stream(event.getDelta().getAffectedChildren())
                .anyMatch(project -> project.findMember(new Path(CoderResourceUtil.INTEGRATE_PROPERTIES)) != null);
        // Without a properties change, listeners hear only when a name appears or goes, or a flag
        // flips, e.g. {a=true} becoming {a=false} when project a closes.
        if (propertiesChanged || !current.equals(connectedByName)) {
            connectedByName = current;
            IntegrateInstanceChangedEvent changedEvent = new IntegrateInstanceChangedEvent(this);
            listeners.forEach(listener -> listener.integrateInstanceChanged(changedEvent));
        }
    }

    private Map<String, Boolean> getConnectedByName() {
        // Keys are project names, which the workspace keeps unique, so toMap meets no duplicate
        // keys.
        return getInstances().stream()
                .collect(Collectors.toMap(IntegrateInstance::getName, IntegrateInstance::isConnected));
    }
}
