/*
 * A modal dialog that gathers tracker search criteria and hands them back as a SearchParam. The
 * constructor loads document types and users from the given instance's tracker and access-control
 * APIs, and puts an "Any" entry at the head of each list. createDialogArea builds the form, and
 * each field's listener passes its current value into one shared SearchParam.Builder as the user
 * edits it. addSearchFilter opens the dialog and builds the parameter only when the user confirms.
 * Date fields go through one shared SimpleDateFormat, which formats picker values into text and
 * parses that text back.
 */
package io.toro.coder.tracker.ui.view;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.util.ISelectionListener;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.access.AccessControlApi;
import io.toro.integrate.core.access.User;
import io.toro.integrate.tracker.Document;
import io.toro.integrate.tracker.SearchParam;
import io.toro.integrate.tracker.TrackerApi;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Optional;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class TrackerSearchFilterDialog extends Dialog {

	/**
	 * Input for the document type combo; index 0 is the "Any" placeholder and the rest come from
	 * the tracker API.
	 */
	private List<Document.Type> documentTypes;
	/**
	 * Input for the username combo; index 0 is the "Any" placeholder user.
	 */
	private List<User> users;
	/**
	 * Shared state: every field listener writes into this builder, and getSearchParam reads it
	 * once after the dialog closes.
	 */
	private SearchParam.Builder searchParamBuilder;
	/**
	 * The same pattern both writes picker values into the date text fields and parses them back,
	 * so the two directions stay in step.
	 */
	private SimpleDateFormat simpleDateFormat;

	public TrackerSearchFilterDialog(Shell parentShell, IntegrateInstance integrateInstance) {
		super(parentShell);

		IntegrateInstanceManager integrateInstanceManager = PlatformUI.getWorkbench()
				.getService(IntegrateInstanceManager.class);
		TrackerApi trackerApi = integrateInstanceManager.getApiFactory(integrateInstance).get().getTrackerApi();

		searchParamBuilder = SearchParam.builder();

		// load all the document type
		documentTypes = new ArrayList<Document.Type>();
		// Placed first so that the default selection at index 0 shows "Any".
		documentTypes.add(Document.Type.create("", "Any"));
		documentTypes.addAll(trackerApi.getDocumentTypes());

		// load all the users
		AccessControlApi accessControlApi = integrateInstanceManager.getApiFactory(integrateInstance).get()
				.getAccessControlApi();
		users = new ArrayList<>();
		// Placeholder first user; the combo shows displayName, so this entry appears as "Any", and
		// choosing it sends a single empty username, as the document type placeholder does.
		users.add(User.builder().username("").displayName("Any").id("").enabled(false).emailAddress("").build());
		// Page 0 with a size of Integer.MAX_VALUE asks for every user in a single call.
		users.addAll(accessControlApi.getUsers(Pageable.create(0, Integer.MAX_VALUE)).getContent());

		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	}

	public static Optional<SearchParam> addSearchFilter(Shell parentShell, IntegrateInstance integrateInstance) {
		TrackerSearchFilterDialog trackerSearchFilterDialog = new TrackerSearchFilterDialog(parentShell,
				integrateInstance);
		SearchParam searchParam = null;
		// A JFace dialog blocks on open by default, so the result is read after the window closes.
		// Cancel leaves searchParam null, which becomes an empty Optional.
		if (trackerSearchFilterDialog.open() == Window.OK) {
			searchParam = trackerSearchFilterDialog.getSearchParam();
		}

		return Optional.ofNullable(searchParam);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		parent.getShell().setText("Search Filter");
		// Three columns: a label, then a field spanning two columns. Date rows instead use label,
		// text and a toggle button, followed by a full-width row for the pickers.
		Composite composite = new Composite((Composite) super.createDialogArea(parent), SWT.NONE);
		composite.setLayout(new GridLayout(3, false));
		GridData gridData = new GridData();
		gridData.widthHint = 500;
		gridData.heightHint = 400;
		composite.setLayoutData(gridData);

		// Document type
		Label label = new Label(composite, SWT.NONE);
		label.setText("Document Type: ");
		ComboViewer documentTypeComboViewer = new ComboViewer(composite);
		documentTypeComboViewer.setContentProvider(new ArrayContentProvider());
		documentTypeComboViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof Document.Type) {
					return ((Document.Type) element).name();
				}
				return super.getText(element);
			}
		});
		documentTypeComboViewer.getCombo().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		documentTypeComboViewer.setInput(documentTypes);
		// A programmatic select sends no selection event, so the builder's document type stays
		// unset until the user picks an entry.
		documentTypeComboViewer.getCombo().select(0);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1)
				.applyTo(documentTypeComboViewer.getCombo());
		documentTypeComboViewer.getCombo().addSelectionListener((ISelectionListener) listener -> {
			Document.Type documentType = (Document.Type) documentTypeComboViewer.getStructuredSelection().getFirstElement();
			// Picking "Any" again passes the placeholder's id rather than clearing the value.
			searchParamBuilder.documentTypeIds(documentType.id());
		});

		// internalId
		label = new Label(composite, SWT.NONE);
		label.setText("Internal Id: ");
		Text internalIdText = new Text(composite, SWT.BORDER);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1)
				.applyTo(internalIdText);
		internalIdText.addModifyListener(listener -> {
			// The modify listener fires on every change, so the builder always gets the whole
			// current text. Clearing the field passes an empty string.
			searchParamBuilder.internalIds(internalIdText.getText());
		});

		// externalId
		label = new Label(composite, SWT.NONE);
		label.setText("External Id: ");
		Text externalIdText = new Text(composite, SWT.BORDER);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1)
		.applyTo(externalIdText);
		externalIdText.addModifyListener(listener -> {
			searchParamBuilder.externalIds(externalIdText.getText());
		});

		// username
		label = new Label(composite, SWT.NONE);
		label.setText("Username: ");
		ComboViewer usernameComboViewer = new ComboViewer(composite);
		usernameComboViewer.setContentProvider(new ArrayContentProvider());
		usernameComboViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof User) {
					return ((User) element).displayName();
				}
				return super.getText(element);
			}
		});
		usernameComboViewer.getCombo().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		usernameComboViewer.setInput(users);
		usernameComboViewer.getCombo().select(0);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1)
				.applyTo(usernameComboViewer.getCombo());
		usernameComboViewer.getCombo().addSelectionListener((ISelectionListener) listener -> {
			User user = (User) usernameComboViewer.getStructuredSelection().getFirstElement();
			// The combo shows displayName, but the search uses username; for the placeholder that
			// is an empty string.
			searchParamBuilder.usernames(user.username());
		});

		// state name
		label = new Label(composite, SWT.NONE);
		label.setText("State: ");
		Text stateText = new Text(composite, SWT.BORDER);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).applyTo(stateText);
		stateText.addModifyListener(listener -> {
			searchParamBuilder.stateNames(stateText.getText());
		});

		// sender
		label = new Label(composite, SWT.NONE);
		label.setText("Sender: ");
		Text senderText = new Text(composite, SWT.BORDER);
		senderText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).applyTo(senderText);
		senderText.addModifyListener(listener -> {
			searchParamBuilder.senderIds(senderText.getText());
		});

		// receiver
		label = new Label(composite, SWT.NONE);
		label.setText("Receiver: ");
		Text receiverText = new Text(composite, SWT.BORDER);
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(2, 1).applyTo(receiverText);
		receiverText.addModifyListener(listener -> {
			searchParamBuilder.receiverIds(receiverText.getText());
		});

		// start date
		label = new Label(composite, SWT.NONE);
		label.setText("Start Date: ");
		Text startDateText = new Text(composite, SWT.BORDER);
		startDateText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The text takes the middle column, the toggle button the third, and the picker composite
		// fills the next full row.
		createDateTimeButtonControls(composite, startDateText);
		startDateText.addModifyListener(listener -> {
			// While the user is typing, text that does not yet match the pattern parses to null,
			// so the start date is set to null until the text is complete.
			searchParamBuilder.startDate(parseStringToDate(startDateText.getText()));
		});

		// end date
		label = new Label(composite, SWT.NONE);
		label.setText("Endate Date: ");
		Text endDateText = new Text(composite, SWT.BORDER);
		endDateText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createDateTimeButtonControls(composite, endDateText);
		endDateText.addModifyListener(listener -> {
			// Same as the start date: any text that cannot be parsed sets the end date to null.
			searchParamBuilder.endDate(parseStringToDate(endDateText.getText()));
		});

		return composite;
	}

	private void createDateTimeButtonControls(Composite parent, Text text) {
		// Pressing the toggle creates date and time pickers below the field, and releasing it
		// disposes them. The text keeps the last value written.
		Button button = new Button(parent, SWT.TOGGLE);
		button.setImage(CoderUIPlugin.getImage(Images.DATE));
		Composite dateComposite = new Composite(parent, SWT.NONE);
		dateComposite.setLayout(new GridLayout(3, false));
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(3, 1)
				.applyTo(dateComposite);
		button.addSelectionListener((ISelectionListener) listener -> {
			if (button.getSelection()) {
				DateTime date = new DateTime(dateComposite, SWT.BORDER | SWT.DATE | SWT.DROP_DOWN);
				GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(3, 1)
						.applyTo(date);

				DateTime time = new DateTime(dateComposite, SWT.BORDER | SWT.TIME);
				GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).span(3, 1)
						.applyTo(time);

				// SWT's DateTime months are zero-based, as are GregorianCalendar's, so the values
				// pass through unchanged. The seed comes from the pickers' initial values.
				GregorianCalendar calendar = new GregorianCalendar(date.getYear(), date.getMonth(), date.getDay(),
						time.getHours(), time.getMinutes(), time.getSeconds());
				// setText fires the text field's modify listener, so the builder gets the parsed
				// date as soon as the pickers appear.
				text.setText(simpleDateFormat.format(calendar.getTime()));

				// Both listeners rebuild the full calendar from both pickers, so changing the date
				// keeps the chosen time and the other way round.
				date.addSelectionListener((ISelectionListener) e -> {
					GregorianCalendar updateDate = new GregorianCalendar(date.getYear(), date.getMonth(), date.getDay(),
							time.getHours(), time.getMinutes(), time.getSeconds());
					text.setText(simpleDateFormat.format(updateDate.getTime()));
				});

				time.addSelectionListener((ISelectionListener) e -> {
					GregorianCalendar updateTime = new GregorianCalendar(date.getYear(), date.getMonth(), date.getDay(),
							time.getHours(), time.getMinutes(), time.getSeconds());
					text.setText(simpleDateFormat.format(updateTime.getTime()));
				});
			} else {
				// Only the pickers are disposed; the empty composite stays in place to hold them
				// on the next toggle.
				Arrays.asList(dateComposite.getChildren()).stream()
					.filter(c -> c instanceof DateTime)
					.forEach(c -> c.dispose());
			}
			// Both layouts are refreshed so the row grows when pickers are added and shrinks when
			// they are removed.
			dateComposite.requestLayout();
			parent.requestLayout();
		});
	}

	private SearchParam getSearchParam() {
		// Fields the user never touched were never set on the builder, so they keep whatever
		// default the builder has.
		return searchParamBuilder.build();
	}
	
	/**
	 * An empty or malformed string throws ParseException and gives null. DateFormat.parse reads
	 * from the start of the string, so trailing characters after a full match are ignored.
	 */
	private Date parseStringToDate(String stringDate) {
		try {
			return simpleDateFormat.parse(stringDate);
		} catch (ParseException e) {
			return null;
		}
	}

}
