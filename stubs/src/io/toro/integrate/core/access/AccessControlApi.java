/*
 * Stand-in for the Integrate client library (not the real one): see stubs/README.md.
 */
package io.toro.integrate.core.access;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.TrackerFile;

/**
 * Users of the server, read from the tracker file.
 */
public class AccessControlApi {
    private final TrackerFile trackerFile;

    public AccessControlApi(TrackerFile trackerFile) {
        this.trackerFile = trackerFile;
    }

    public Page<User> getUsers(Pageable pageable) {
        return Page.of(trackerFile.read().users(), pageable);
    }
}
