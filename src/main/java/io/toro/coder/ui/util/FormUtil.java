package io.toro.coder.ui.util;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public final class FormUtil {

    private FormUtil() {
    }

    /**
     * An expanded section with a title bar and a twistie; the form is laid out again whenever it
     * expands or collapses.
     *
     * @param grabVertical whether the section takes the form's spare height while expanded
     */
    public static Section createExpandingSection(Composite parent, FormToolkit toolkit, String title,
            ScrolledForm form, boolean grabVertical) {
        Section section = toolkit.createSection(parent, Section.TITLE_BAR | Section.TWISTIE | Section.EXPANDED);
        section.setText(title);
        section.addExpansionListener(new ExpansionAdapter() {
            @Override
            public void expansionStateChanged(ExpansionEvent e) {
                if (grabVertical && section.getLayoutData() instanceof GridData) {
                    ((GridData) section.getLayoutData()).grabExcessVerticalSpace = e.getState();
                }
                form.reflow(true);
            }
        });
        return section;
    }
}
