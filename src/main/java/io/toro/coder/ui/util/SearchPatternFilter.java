package io.toro.coder.ui.util;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.ui.dialogs.SearchPattern;

/**
 * A filter by a search pattern (a prefix, or ? and * wild cards) that holds the lower-cased text;
 * a blank pattern keeps every element.
 */
public abstract class SearchPatternFilter extends ViewerFilter {
    private SearchPattern searchPattern;

    public void setSearchPattern(String pattern) {
        if (StringUtils.isBlank(pattern)) {
            searchPattern = null;
        } else {
            searchPattern = new SearchPattern();
            searchPattern.setPattern(pattern.toLowerCase());
        }
    }

    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element) {
        return searchPattern == null || select(viewer, searchPattern, parentElement, element);
    }

    public abstract boolean select(Viewer viewer, SearchPattern searchPattern, Object parentElement, Object element);
}
