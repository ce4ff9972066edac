/*
 * Maps a navigator selection to a help context ID. A file whose full path passes the trackers
 * config path check gets the trackers XML context, and a project passing the instance project
 * check gets the instance context. Only the target is inspected; the selection argument is never
 * read.
 */
package io.toro.coder.tracker.ui.help;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.help.provider.StructuredSelectionContextProvider;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Determine the help for an object selected in the navigator.
 */
public class TrackerNavigatorHelpContextProvider implements StructuredSelectionContextProvider {

    @Override
    public String getContextId(final Object target, final IStructuredSelection selection) {
        String result = null;
        if ((target instanceof IFile) && CoderResourceUtil.isTrackersConfigPath(((IFile) target).getFullPath())) {
            result = TrackerUIHelpContexts.NAVIGATOR_CORE_TRACKERS_XML_FILE;
        } else if ((target instanceof IProject) && CoderResourceUtil.isIntegrateInstanceProject((IProject) target)) {
            result = TrackerUIHelpContexts.NAVIGATOR_MARTINI_INSTANCE;
        }
        // Stays null when neither branch matched.
        return result;
    }

}
