/*
 * Plug-in activator that keeps the running instance in a static field from start to stop. It hands
 * out icons by bundle path, putting each into the plug-in's image registry once.
 */
package io.toro.coder.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the plug-in: its images and dialog settings.
 */
public class CoderUIPlugin extends AbstractUIPlugin {
    public static final String PLUGIN_ID = "io.toro.coder.tracker.ui";

    private static CoderUIPlugin instance;

    public static CoderUIPlugin getInstance() {
        return instance;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set only after super.start returns, so getInstance never hands out a half-started
        // plug-in.
        instance = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // Cleared before super.stop, so getInstance returns null as soon as stopping begins.
        instance = null;
        super.stop(context);
    }

    /**
     * The image of one of the {@link Images}, kept in the plug-in's image registry.
     */
    public static Image getImage(String path) {
        ImageRegistry imageRegistry = instance.getImageRegistry();
        // An unknown path is registered on first use. Later calls get the same Image, which the
        // registry owns and disposes.
        if (imageRegistry.getDescriptor(path) == null) {
            imageRegistry.put(path, getImageDescriptor(path));
        }
        return imageRegistry.get(path);
    }

    public static ImageDescriptor getImageDescriptor(String path) {
        // A path the bundle lacks yields the missing-image descriptor rather than an empty result,
        // so getImage always has something to register.
        return ResourceLocator.imageDescriptorFromBundle(PLUGIN_ID, path)
                .orElse(ImageDescriptor.getMissingImageDescriptor());
    }
}
