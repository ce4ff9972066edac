/*
 * Stand-in for the Integrate client library (not the real one): see stubs/README.md.
 */
package io.toro.integrate.core;

import io.toro.integrate.core.access.AccessControlApi;
import io.toro.integrate.tracker.TrackerApi;

/**
 * The APIs of one Integrate server. This stand-in serves the tracker file that the server's url
 * names ({@code file:} urls only), in process.
 */
public class IntegrateApiFactory {
    private final TrackerFile trackerFile;

    public IntegrateApiFactory(String url) {
        this.trackerFile = new TrackerFile(url);
    }

    public TrackerApi getTrackerApi() {
        return new TrackerApi(trackerFile);
    }

    public AccessControlApi getAccessControlApi() {
        return new AccessControlApi(trackerFile);
    }
}
