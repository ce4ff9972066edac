package io.toro.coder.integrate.api;

import io.toro.coder.filesystem.resources.CoderResourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * An Integrate instance: a workspace project whose {@code integrate.properties} names the url of
 * its server. It is connected while the project is open and names a url.
 */
public class IntegrateInstance {
    private final IProject project;

    public IntegrateInstance(IProject project) {
        this.project = project;
    }

    public String getName() {
        return project.getName();
    }

    /**
     * The full workspace path of the instance project, e.g. {@code /name}.
     */
    public String getLocation() {
        return project.getFullPath().toString();
    }

    public boolean isConnected() {
        return project.isOpen() && StringUtils.isNotBlank(getUrl());
    }

    /**
     * The {@code url} of {@code integrate.properties}, or null when it can't be read.
     */
    public String getUrl() {
        IPath location = project.getLocation();
        if (location == null) {
            return null;
        }
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(location.append(CoderResourceUtil.INTEGRATE_PROPERTIES).toPath())) {
            properties.load(in);
        } catch (IOException e) {
            return null;
        }
        return properties.getProperty("url");
    }
}
