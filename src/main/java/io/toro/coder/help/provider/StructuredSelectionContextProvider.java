package io.toro.coder.help.provider;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Gives the help context id of an element of a selection.
 */
public interface StructuredSelectionContextProvider {

    /**
     * The help context id of the target, or null when there is none.
     */
    String getContextId(Object target, IStructuredSelection selection);
}
