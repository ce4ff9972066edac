/*
 * Pairs a tracker Document with the Integrate instance it belongs to. Both fields are set only in
 * the constructor, and the class has no setters.
 */
package io.toro.coder.tracker.ui.document;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.integrate.tracker.Document;

public class TrackerDocument {

	private Document document;
	private IntegrateInstance integrateInstance;

	public TrackerDocument(Document document, IntegrateInstance integrateInstance) {
		this.document = document;
		this.integrateInstance = integrateInstance;
	}

	public Document getDocument() {
		return document;
	}

	public IntegrateInstance getIntegrateInstance() {
		return integrateInstance;
	}

}
