/*
 * Holds the help context ID strings for the tracker UI, each beginning with the plugin ID named in
 * the annotation.
 */
package io.toro.coder.tracker.ui.help;

import io.toro.coder.help.HelpContextConstants;

@HelpContextConstants(pluginId = "io.toro.coder.tracker.ui")
public abstract class TrackerUIHelpContexts {

    public static final String TRACKER = "io.toro.coder.tracker.ui.tracker";

    public static final String NAVIGATOR_CORE_TRACKERS_XML_FILE = "io.toro.coder.tracker.ui.navigator_core_trackers_xml_file";

    public static final String DOCUMENT_TYPES_DIALOG = "io.toro.coder.tracker.ui.document_types_dialog";

    public static final String NAVIGATOR_MARTINI_INSTANCE = "io.toro.coder.tracker.ui.navigator_martini_instance";

    /**
     * Throws so that no instance is ever created, even when the constructor is reached through
     * reflection.
     */
    private TrackerUIHelpContexts() {
        throw new UnsupportedOperationException();
    }

}
