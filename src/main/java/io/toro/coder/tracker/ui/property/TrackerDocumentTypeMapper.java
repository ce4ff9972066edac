/*
 * Maps a structured selection whose first element is a tracker Document to the Document class, for
 * use by tabbed property sections; any other input uses the default mapping.
 */
package io.toro.coder.tracker.ui.property;

import io.toro.integrate.tracker.Document;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.views.properties.tabbed.AbstractTypeMapper;

public class TrackerDocumentTypeMapper extends AbstractTypeMapper {
	@Override
	public Class<?> mapType(Object object) {
		if (object instanceof IStructuredSelection) {
			IStructuredSelection selection = (IStructuredSelection) object;
			if (selection.getFirstElement() instanceof Document) {
				return Document.class;
			}
		}
		return super.mapType(object);
	}
}
