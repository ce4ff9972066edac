package io.toro.coder.filesystem.resources;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Tells the kinds of workspace resources apart.
 */
public final class CoderResourceUtil {

    /**
     * The file that makes a project an Integrate instance; its {@code url} names the server.
     */
    public static final String INTEGRATE_PROPERTIES = "integrate.properties";

    private CoderResourceUtil() {
    }

    public static boolean isTrackersConfigPath(IPath path) {
        return "trackers.xml".equals(path.lastSegment());
    }

    /**
     * Whether the project, open or closed, holds {@code integrate.properties}.
     */
    public static boolean isIntegrateInstanceProject(IProject project) {
        IPath location = project.getLocation();
        return location != null && location.append(INTEGRATE_PROPERTIES).toFile().isFile();
    }
}
