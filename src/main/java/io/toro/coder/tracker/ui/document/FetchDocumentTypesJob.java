/*
 * A background job that loads every document type from one Integrate instance. It looks up the
 * instance manager service, gets that instance's API factory, and asks the tracker API for the
 * list asynchronously. It then waits on the resulting future, and that list becomes the job's
 * result.
 */
package io.toro.coder.tracker.ui.document;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.job.FutureCoderJob;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.tracker.Document;
import io.toro.integrate.tracker.Document.Type;
import io.toro.integrate.tracker.TrackerApi;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * {@link FetchDocumentTypesJob} fetches the {@link Document} Types asynchronously.
 */
public class FetchDocumentTypesJob extends FutureCoderJob<List<Type>> {

	private IntegrateInstance integrateInstance;

	/**
	 * Static factory; the constructor is private, so all jobs are built here.
	 */
	public static FetchDocumentTypesJob makeFetchDocumentTypes(IntegrateInstance integrateInstance) {
		return new FetchDocumentTypesJob(integrateInstance);
	}

	private FetchDocumentTypesJob(IntegrateInstance integrateInstance) {
		this.integrateInstance = integrateInstance;
	}

	@Override
	public List<Type> executeJob(IProgressMonitor monitor) throws Exception {
		IntegrateInstanceManager instanceManager = CoderServiceUtil.getBundleService(IntegrateInstanceManager.class);
		Optional<IntegrateApiFactory> integrateApiFactory = instanceManager.getApiFactory(integrateInstance);
		if (integrateApiFactory.isPresent()) {
			TrackerApi trackerApi = integrateApiFactory.get().getTrackerApi();
			CompletableFuture<List<Type>> future = trackerApi.getDocumentTypesAsync();
			// The future is handed to setFuture before the job blocks on get(); a failed future
			// makes get() throw out of executeJob.
			setFuture(future);
			return future.get();
		} else {
			// An instance without an API factory fails the job, naming the instance.
			throw new IllegalStateException(String.format(
					"Could not create API factory from the Integrate instance '%s'", integrateInstance.getName()));
		}
	}

}
