/*
 * Command handler that opens document-type configuration for the first selected workspace
 * resource. It finds the integrate instance registered for that resource's full path, then runs a
 * fetch job through the shared UI job runner. It reads the job's result right after the runner
 * returns. A null result skips the dialog; otherwise the fetched types and the instance go to
 * DocumentTypeDialog.
 */
package io.toro.coder.tracker.ui.document;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.integrate.tracker.Document;

import java.util.List;
import java.util.Optional;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.handlers.HandlerUtil;

public class ConfigureDocumentTypesHandler extends AbstractHandler {

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException {
    IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
    IntegrateInstanceStore instanceStore = HandlerUtil.getActiveWorkbenchWindow(event).getService(IntegrateInstanceStore.class);
    Shell shell = HandlerUtil.getActiveShell(event);
    
    // An empty selection gives a null first element, which fails instanceof, so both that and
    // non-resource selections do nothing.
    if (selection.getFirstElement() instanceof IResource) {
      IResource resource = (IResource) selection.getFirstElement();
      // Instances are matched by the resource's workspace full path as a string; no match ends the
      // command silently.
      Optional<IntegrateInstance> match = instanceStore.getInstanceByLocation(resource.getFullPath().toString());
      if (match.isPresent()) {
        IntegrateInstance integrateInstance = match.get();
        FetchDocumentTypesJob fetchDocumentTypesJob = FetchDocumentTypesJob.makeFetchDocumentTypes(integrateInstance);
        CoderUIJobRunner.getInstance().runUIJob("Fetching Document Types", shell, fetchDocumentTypesJob);
        List<Document.Type> result = fetchDocumentTypesJob.getResult();
        if (result != null) {
          DocumentTypeDialog.configureDocumentTypes(shell, result, integrateInstance);
        }
      }
    }
    // No result value is produced for the command.
    return null;
  }

}
