/*
 * Builds the form page for the editor's Properties tab. When the form content is created, it shows
 * the document's internal id as the title and adds a toolbar refresh action wired to the editor.
 * It also adds two expandable sections, Details and Properties, each bound to the editor's current
 * document. The editor reads both sections through the package-private getters and pushes
 * refreshed documents to them.
 */
package io.toro.coder.tracker.ui.editor;

import io.toro.coder.tracker.ui.property.TrackerDocumentDetailsSection;
import io.toro.coder.tracker.ui.property.TrackerDocumentPropertiesSection;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.util.ActionUtil;
import io.toro.coder.ui.util.FormUtil;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.editor.FormPage;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public class TrackerDocumentPropertiesPage extends FormPage {

    /**
     * The owning editor, which supplies the document and is the target of the refresh action.
     */
    private TrackerDocumentEditor editor;

    /**
     * Created in createFormContent, so the getters return null before that runs.
     */
    private TrackerDocumentDetailsSection detailsSection;
    private TrackerDocumentPropertiesSection propertiesSection;

    public TrackerDocumentPropertiesPage(final TrackerDocumentEditor editor) {
        // Page id 'properties' and tab title 'Properties'.
        super(editor, "properties", "Properties");
        this.editor = editor;
    }

    TrackerDocumentDetailsSection getDetailsSection() {
        return detailsSection;
    }

    TrackerDocumentPropertiesSection getPropertiesSection() {
        return propertiesSection;
    }

    /**
     * Lays out the form body as a single column of sections, with the full internal id in the form
     * title.
     */
    @Override
    protected void createFormContent(final IManagedForm managedForm) {
        final ScrolledForm form = managedForm.getForm();
        final FormToolkit toolkit = managedForm.getToolkit();

        GridLayoutFactory.fillDefaults().applyTo(form.getBody());

        form.setText("Tracker Document - " + editor.getTrackerDocument().getDocument().internalId());

        form.getToolBarManager().add(
                ActionUtil.newAction("Refresh Tracker Document").image(CoderUIPlugin.getImageDescriptor(Images.REFRESH))
                        .toolTipText("Refresh Tracker Document").onRun(() -> editor.refreshTrackerDocument()).build());
        // update(true) makes the newly added action show on the form's toolbar.
        form.getToolBarManager().update(true);

        // Details section
        final Section detailsFormSection = FormUtil.createExpandingSection(form.getBody(), toolkit, "Details", form, false);
        // Registering a SectionPart lets the managed form track the section as one of its parts.
        managedForm.addPart(new SectionPart(detailsFormSection));
        // Details grabs width only, so it keeps its natural height while the Properties section
        // below takes the spare vertical space.
        GridDataFactory.fillDefaults().grab(true, false).applyTo(detailsFormSection);
        GridLayoutFactory.fillDefaults().applyTo(detailsFormSection);

        final Composite detailsSectionClient = toolkit.createComposite(detailsFormSection, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(detailsSectionClient);
        GridLayoutFactory.fillDefaults().applyTo(detailsSectionClient);
        // The composite becomes the section's client, the area that holds the section's controls.
        detailsFormSection.setClient(detailsSectionClient);

        detailsSection = new TrackerDocumentDetailsSection();
        detailsSection.createControls(detailsSectionClient, null);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(detailsSection.getControl());

        // The page itself, not the editor, is passed as the part when the section receives the
        // document.
        detailsSection.setInput(this, new StructuredSelection(editor.getTrackerDocument()));

        // Properties section
        final Section propertiesFormSection = FormUtil.createExpandingSection(form.getBody(), toolkit, "Properties", form, true);
        managedForm.addPart(new SectionPart(propertiesFormSection));
        // Grabs both directions so it fills whatever space Details leaves.
        GridDataFactory.fillDefaults().grab(true, true).applyTo(propertiesFormSection);
        GridLayoutFactory.fillDefaults().applyTo(propertiesFormSection);

        final Composite propertiesSectionClient = toolkit.createComposite(propertiesFormSection, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(propertiesSectionClient);
        GridLayoutFactory.fillDefaults().applyTo(propertiesSectionClient);
        propertiesFormSection.setClient(propertiesSectionClient);

        propertiesSection = new TrackerDocumentPropertiesSection();
        propertiesSection.createControls(propertiesSectionClient, null);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(propertiesSection.getControl());

        // Later refreshes replace this input through the editor's sections set.
        propertiesSection.setInput(this, new StructuredSelection(editor.getTrackerDocument()));
    }

}
