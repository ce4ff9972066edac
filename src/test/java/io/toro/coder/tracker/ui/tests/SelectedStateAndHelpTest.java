/*
 * Checks two services of the tracker UI. One test selects a row in the states table of an open
 * document editor and reads the state and its document back as workbench evaluation variables,
 * then changes only the document through the source provider. The other asks the navigator help
 * provider for the context of an instance project, a trackers.xml file, a plain project and
 * another file. The editor is opened with TrackerDocumentEditorTest's own helpers, so it is opened
 * the same way there.
 */
package io.toro.coder.tracker.ui.tests;

import static io.toro.coder.tracker.ui.tests.TestSupport.cleanUp;
import static io.toro.coder.tracker.ui.tests.TestSupport.createInstance;
import static io.toro.coder.tracker.ui.tests.TestSupport.document;
import static io.toro.coder.tracker.ui.tests.TestSupport.ui;
import static io.toro.coder.tracker.ui.tests.TestSupport.waitUntil;
import static io.toro.coder.tracker.ui.tests.TestSupport.writeTracker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.tracker.ui.document.TrackerDocument;
import io.toro.coder.tracker.ui.editor.TrackerDocumentEditor;
import io.toro.coder.tracker.ui.help.TrackerNavigatorHelpContextProvider;
import io.toro.coder.tracker.ui.help.TrackerUIHelpContexts;
import io.toro.coder.tracker.ui.property.SelectedTrackerStateSourceProvider;
import io.toro.integrate.tracker.Document;

import java.io.ByteArrayInputStream;

import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.services.IEvaluationService;
import org.junit.After;
import org.junit.Test;

public class SelectedStateAndHelpTest {

    @After
    public void tearDown() {
        // Closes the editor and deletes the projects the tests made.
        cleanUp();
    }

    @Test
    public void theSelectedStateAndItsDocumentAreEvaluationVariables() {
        // An instance of the other test, used only for its open and statesTable helpers; this
        // class's tearDown does the cleaning.
        TrackerDocumentEditorTest editorTest = new TrackerDocumentEditorTest();
        // Document a-1 has one state, so its table gets one row.
        editorTest.open(writeTracker(document("a-1", TrackerDocumentEditorTest.T0)));
        Table states = editorTest.statesTable();
        waitUntil("the state", () -> states.getItemCount() == 1);
        // The row is selected with its Selection event before the variables are read.
        TrackerDocumentEditorTest.selectRow(states, 0);

        ui(() -> {
            // The evaluation service's current state holds the variables the source provider sets.
            IEvaluationContext state = PlatformUI.getWorkbench().getService(IEvaluationService.class).getCurrentState();
            Document.State selected = (Document.State) states.getItem(0).getData();
            // The very object of the row, not an equal copy.
            assertSame(selected, state.getVariable(SelectedTrackerStateSourceProvider.SELECTED_TRACKER_STATE));
            TrackerDocument document = (TrackerDocument) state
                    .getVariable(SelectedTrackerStateSourceProvider.SELECTED_TRACKER_STATE_DOCUMENT);
            // The document variable is the active editor's own TrackerDocument.
            assertSame(((TrackerDocumentEditor) TestSupport.page().getActiveEditor()).getTrackerDocument(), document);

            // the same state of another document
            TrackerDocument other = new TrackerDocument(document.getDocument(), document.getIntegrateInstance());
            // The same state set with another TrackerDocument that wraps the same document and
            // instance must still replace the document variable, so an update is not skipped when
            // only the document differs.
            CoderServiceUtil.getBundleService(SelectedTrackerStateSourceProvider.class).setSelectedTrackerState(other,
                    selected);
            assertSame(other, PlatformUI.getWorkbench().getService(IEvaluationService.class).getCurrentState()
                    .getVariable(SelectedTrackerStateSourceProvider.SELECTED_TRACKER_STATE_DOCUMENT));
        });
    }

    @Test
    public void helpContextsOfTrackersFilesAndInstanceProjects() throws Exception {
        IProject instance = createInstance("alpha", writeTracker());
        IProject plain = ResourcesPlugin.getWorkspace().getRoot().getProject("plain");
        plain.create(null);
        plain.open(null);
        IFile trackers = plain.getFile("trackers.xml");
        // An empty file is enough: the test expects the context from the file's name, even in a
        // project that is no instance.
        trackers.create(new ByteArrayInputStream(new byte[0]), true, null);
        IFile other = plain.getFile("other.xml");
        other.create(new ByteArrayInputStream(new byte[0]), true, null);
        TrackerNavigatorHelpContextProvider provider = new TrackerNavigatorHelpContextProvider();

        // trackers.xml gets its own context although it lies in the plain project.
        assertEquals(TrackerUIHelpContexts.NAVIGATOR_CORE_TRACKERS_XML_FILE,
                provider.getContextId(trackers, new StructuredSelection(trackers)));
        // The project createInstance made, holding integrate.properties, gets the instance
        // context.
        assertEquals(TrackerUIHelpContexts.NAVIGATOR_MARTINI_INSTANCE,
                provider.getContextId(instance, new StructuredSelection(instance)));
        // A plain project and any other file get no context at all.
        assertNull(provider.getContextId(plain, new StructuredSelection(plain)));
        assertNull(provider.getContextId(other, new StructuredSelection(other)));
    }
}
