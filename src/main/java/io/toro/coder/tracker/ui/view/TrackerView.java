/*
 * Lists the tracker documents of one connected Integrate instance in a virtual table, with
 * free-text search, facet quick filters, an advanced filter dialog and an optional five-second
 * auto refresh. Each way of searching edits the shared searchParamBuilder and calls
 * searchTrackerDocuments. That method's job fetches the first page of 100 rows and, back on the UI
 * thread, sets the table input, the item count and the facet menus. The lazy content provider
 * starts a FetchTrackerDocumentsJob when the table asks for a row on a page not yet requested, and
 * that job appends the later pages to the shared row list. Both job types hold one mutex rule, so
 * they run one at a time, and they hand widget updates to the display thread. createPartControl
 * relies on init having supplied the instance manager.
 */
package io.toro.coder.tracker.ui.view;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceChangedEvent;
import io.toro.coder.integrate.api.IntegrateInstanceListener;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.CoderJobRunner;
import io.toro.coder.job.FutureCoderJob;
import io.toro.coder.job.MutexSchedulingRule;
import io.toro.coder.tracker.ui.TrackerUIConstants;
import io.toro.coder.tracker.ui.document.TrackerDocument;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.MenuDropDownAction;
import io.toro.coder.ui.control.UpDownFocusKeyListener;
import io.toro.coder.ui.control.tab.TabbedPropertySheetPage;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.ui.util.GridUtil;
import io.toro.coder.ui.util.ISelectionListener;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.tracker.DocumentSearchResult;
import io.toro.integrate.tracker.SearchParam;

import java.sql.Timestamp;
import java.time.Month;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.commands.NotHandledException;
import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.databinding.swt.typed.WidgetProperties;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ILazyContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.progress.UIJob;
import org.eclipse.ui.statushandlers.StatusManager;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;

/**
 * The TrackerView show tracker documents from a specified {@link IntegrateInstance}.
 */
@SuppressWarnings("unchecked")
public class TrackerView extends ViewPart implements ITabbedPropertySheetPageContributor {
  /**
   * The page size of tracker fetched.
   */
  private static final int PAGE_SIZE = 100;

  private Composite trackerViewComposite;
  private Composite tableViewerComposite;
  private TableViewer trackerTableViewer;
  private TableViewerColumn systemIDColumn;
  private TableViewerColumn timeReceivedColumn;
  private TableViewerColumn externalIDColumn;
  private TableViewerColumn documentTypeColumn;
  private TableViewerColumn stateColumn;
  private TableViewerColumn senderColumn;
  private TableViewerColumn receiverColumn;
  private Button autoRefreshButton;
  private Label noMatchesLbl;
  private Label noSelectedIntegrateInstanceLbl;
  /**
   * Holds the filters for the next search: the query from the search box, quick filter values and
   * any advanced filter. It is replaced by a fresh builder on a combo selection, on Clear and when
   * an advanced filter is chosen, and makeSearchParam also sets the page size on it.
   */
  private SearchParam.Builder searchParamBuilder;
  /**
   * Created each time auto refresh is ticked; it reschedules itself through
   * refreshTrackerDocuments while the box stays ticked.
   */
  private RefreshTrackerDocumentsJob refreshTrackerDocumentsJob;
  /**
   * The last search result that reached the UI thread; its facets fill the quick filter menus, and
   * it stays null until the first search completes.
   */
  private DocumentSearchResult trackerSearchResult;
  private Text searchText;
  private ComboViewer instanceComboViewer;
  /**
   * The most recent search job; a new search marks it cancelled before starting its own.
   */
  private SearchTrackerDocumentJob trackerSearchJob;
  private IntegrateInstanceListener integrateInstanceListener;
  /**
   * Observable list behind the instance combo; it holds only connected instances and is refilled
   * when the instance store reports a change.
   */
  private WritableList<IntegrateInstance> integrateInstances;
  private IntegrateInstanceManager integrateInstanceManager;
  private ToolBarManager quickFiltersToolBarMngr;
  /**
   * Kept so the menus can be rebuilt from each new search result; they are set the first time the
   * quick filter bar is shown.
   */
  private MenuDropDownAction senderIdDropDownAction;
  private MenuDropDownAction receiverIdDropDownAction;
  private MenuDropDownAction monthDropDownAction;
  private MenuDropDownAction stateDropDownAction;
  private MenuDropDownAction yearDropDownAction;
  private MenuDropDownAction documentIdDropDownAction;
  private MenuDropDownAction usernameDropDownAction;
  private MenuDropDownAction dayDropDownAction;
  /**
   * Rows of the current table input; inputChanged replaces it with the list that each completed
   * search sets, and fetch jobs append later pages to it on the UI thread.
   */
  private List<TrackerDocument> trackerDocuments;
  /**
   * Facets the user picked a quick filter value from; rebuilt menus show the entries of these
   * facets as checked. Only Clear empties it.
   */
  private Set<TrackerProperty> quickFiltersSelected;
  /**
   * Read by the jobs on worker threads to choose whose tracker API to call; when it is null,
   * searchTrackerDocuments does nothing.
   */
  private IntegrateInstance selectedIntegrateInstance;

  /**
   * Loads the table pages after the first one, which the lazy content provider asks for as the
   * user scrolls.
   */
  private class FetchTrackerDocumentsJob extends AbstractCoderJob<IStatus> {
    /**
     * Zero-based table pages; the job loads pages lastLoadedPage + 1 through currentPage.
     */
    private int lastLoadedPage;
    private int currentPage;
    /**
     * The request in flight, kept so that a cancelled job can cancel it.
     */
    private CompletableFuture<DocumentSearchResult> trackerDocumentSearchResult;
    /**
     * The rows of the search this job was made for; a later search's list never gets its pages.
     */
    private final List<TrackerDocument> documents = trackerDocuments;

    public FetchTrackerDocumentsJob(int lastLoadedPage, int currentPage) {
      this.lastLoadedPage = lastLoadedPage;
      this.currentPage = currentPage;
      // Shares the view's rule, so page fetches run one at a time in the order they were asked.
      setSchedulingRule(searchTrackerRule);
    }

    /**
     * Cancelling the future makes the blocking get in executeJob throw CancellationException
     * instead of waiting for the server, so this job pushes no rows.
     */
    @Override
    public void jobCancelled(IProgressMonitor monitor) {
      super.jobCancelled(monitor);
      if (trackerDocumentSearchResult != null) {
        trackerDocumentSearchResult.cancel(true);
      }
    }

    @Override
    public IStatus executeJob(IProgressMonitor monitor) throws Exception {
      // The instance and manager are read on the job thread; with no selection or no API factory
      // the job fails with an IllegalStateException and adds no rows.
      if (selectedIntegrateInstance != null) {
        Optional<IntegrateApiFactory> apiFactory = integrateInstanceManager.getApiFactory(selectedIntegrateInstance);
        if (apiFactory.isPresent()) {
          var trackerApi = apiFactory.get().getTrackerApi();

          var rows = new ArrayList<TrackerDocument>();
          // Pages are requested one after another; a cancel between requests stops the loop, and
          // rows already gathered are still pushed below.
          for (int i = lastLoadedPage; i < currentPage && !isCanceled(); i++) {
            // Each request copies the current filters and asks for page i + 2, so table page i + 1
            // is loaded; table page 0 came from the search. For example, lastLoadedPage 0 and
            // currentPage 3 request pages 2, 3 and 4.
            trackerDocumentSearchResult = trackerApi.getDocumentsAsync(makeSearchParam().toBuilder().page(i + 2).build());

            // A null result skips that page, so its rows are never added.
            if (trackerDocumentSearchResult.get() != null) {
              rows.addAll(trackerDocumentSearchResult.get()
                  .documents()
                  .items()
                  .stream()
                  .map(item -> new TrackerDocument(item, selectedIntegrateInstance))
                  .collect(Collectors.toList()));
            }
          }

          // The rows and the table may only be touched on the UI thread. Every row from the first
          // page this job fetched to the end of the list is pushed into the virtual table, so rows
          // the table asked for before they arrived are filled too. For example, with
          // lastLoadedPage 0 that is every row from index 100 on.
          Display.getDefault().asyncExec(() -> {
            // The view may have been closed while the requests ran.
            if (trackerTableViewer.getTable().isDisposed()) return;
            documents.addAll(rows);
            var i = (lastLoadedPage + 1) * PAGE_SIZE;
            while (i < trackerDocuments.size()) {
              trackerTableViewer.replace(trackerDocuments.get(i), i);
              i++;
            }
          });

          // The status is returned once the rows are queued for the UI thread, before they reach
          // the table.
          return Status.OK_STATUS;
        } else {
          throw new IllegalStateException(String.format("Could not create API factory from selected Integrate instance '%s'",
              selectedIntegrateInstance.getName()));
        }
      } else {
        throw new IllegalStateException("There is no selected Integrate instance");
      }
    }
  }

  /**
   * Runs one search for the first page of the current filters and, when it completes, makes the
   * result the table's new input.
   */
  private class SearchTrackerDocumentJob extends FutureCoderJob<DocumentSearchResult> {
    private SearchParam searchParam;

    public SearchTrackerDocumentJob(SearchParam searchParam) {
      this.searchParam = searchParam;
      setSchedulingRule(searchTrackerRule);
    }

    @Override
    public DocumentSearchResult executeJob(IProgressMonitor monitor) throws Exception {
      if (selectedIntegrateInstance != null) {
        Optional<IntegrateApiFactory> apiFactory = integrateInstanceManager.getApiFactory(selectedIntegrateInstance);
        if (apiFactory.isPresent()) {
          var trackerApi = apiFactory.get().getTrackerApi();
          // The future is passed to setFuture, and get blocks this job thread until the server
          // answers or the future fails.
          var future = trackerApi.getDocumentsAsync(searchParam);

          this.setFuture(future);

          return future.get();
        } else {
          throw new IllegalStateException(String.format("Could not create API factory from selected Integrate instance '%s'",
              selectedIntegrateInstance.getName()));
        }
      } else {
        throw new IllegalStateException("There is no selected Integrate instance");
      }
    }

    /**
     * Runs after executeJob returns; a null result leaves the table as it was.
     */
    @Override
    public void jobCompleted(IProgressMonitor monitor, DocumentSearchResult jobResult) {
      super.jobCompleted(monitor, jobResult);
      if (jobResult == null) {
        return;
      }

      Display.getDefault().asyncExec(() -> {
        if (trackerTableViewer.getTable().isDisposed()) return;
        // setInput calls the content provider's inputChanged, which makes the converted list the
        // shared row list and resets the page bookkeeping, so later pages of the new search are
        // fetched on demand.
        trackerSearchResult = jobResult;
        trackerTableViewer.setInput(convertToTrackerDocuments(trackerSearchResult));

        // The virtual table is sized to the server's total, not to the rows held. For example, a
        // total of 350 gives 350 rows, and rows 100 to 349 are fetched when the table asks for
        // them.
        trackerTableViewer.setItemCount((int) trackerSearchResult
            .documents()
            .totalResults());
        // Rebuilds the facet menus from the new result, then shows the table when the first page
        // has rows and the no-matches label when it has none.
        updateToolbarItemAction();
        displayTrackerTable(!trackerSearchResult.documents().data().isEmpty());
      });
    }

    /**
     * Wraps each document of the first page with the selected instance; the local list hides the
     * field of the same name.
     */
    private List<TrackerDocument> convertToTrackerDocuments(DocumentSearchResult searchResult) {
      var trackerDocuments = new ArrayList<TrackerDocument>();

      searchResult.documents().data().forEach(document -> {
        trackerDocuments.add(new TrackerDocument(document.toBuilder().build(), selectedIntegrateInstance));
      });

      return trackerDocuments;
    }

  }
  /**
   * A single rule instance, shared by all SearchTrackerDocumentJob and FetchTrackerDocumentsJob
   * instances of this view.
   */
  private MutexSchedulingRule searchTrackerRule = new MutexSchedulingRule(this);

  /**
   * Each key must equal the name of a facet in the search result for that drop-down to get
   * entries.
   */
  private enum TrackerProperty {
    SENDER_ID("senderId"), RECEIVER_ID("receiverId"), MONTH("month"), STATE("stateName"), YEAR(
        "year"), DOCUMENT_TYPE_ID("documentTypeId"), USERNAME("userName"), DAY("day");

    private String key;

    TrackerProperty(String key) {
      this.key = key;
    }

    public String getKey() {
      return key;
    }
  }

  /**
   * Runs before createPartControl, so the manager is in place when the widgets and listeners are
   * built.
   */
  @Override
  public void init(IViewSite site) throws PartInitException {
    super.init(site);
    integrateInstanceManager = site.getService(IntegrateInstanceManager.class);
  }

  /**
   * Builds the controls from top to bottom: instance row, search row, quick filter bar, table and
   * the two message labels. Selecting the first connected instance at the end starts the first
   * search through the combo listener.
   */
  public void createPartControl(Composite parent) {
    quickFiltersSelected = new HashSet<TrackerProperty>();

    searchParamBuilder = SearchParam.builder();

    trackerViewComposite = new Composite(parent, SWT.NONE);
    GridLayoutFactory.fillDefaults().applyTo(trackerViewComposite);
    GridDataFactory.fillDefaults().grab(true, true).applyTo(trackerViewComposite);

    var instanceComposite = new Composite(trackerViewComposite, SWT.NONE);
    GridLayoutFactory.fillDefaults().numColumns(2).applyTo(instanceComposite);
    GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(instanceComposite);

    var label = new Label(instanceComposite, SWT.NONE);
    label.setText("Integrate Instance: ");

    integrateInstances = new WritableList<IntegrateInstance>();

    instanceComboViewer = new ComboViewer(instanceComposite);
    instanceComboViewer.setContentProvider(new ObservableListContentProvider());
    instanceComboViewer.getCombo().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    instanceComboViewer.setLabelProvider(new LabelProvider() {
      @Override
      public String getText(Object element) {
        if (element instanceof IntegrateInstance) {
          return ((IntegrateInstance) element).getName();
        }
        return super.getText(element);
      }
    });

    // Must come before createTrackerTableViewer, which attaches a key listener to searchText.
    createSearchControl(trackerViewComposite);

    // The listener is kept in a field so that dispose can remove it.
    integrateInstanceManager
        .getIntegrateInstanceStore()
        .addIntegrateInstanceListener(integrateInstanceListener = this::handleIntegrateInstanceChanged);
    integrateInstances.addAll(getIntegrateInstance());
    instanceComboViewer.setInput(integrateInstances);

    // A new instance starts from empty filters. Clearing a non-empty search box afterwards also
    // fires its delayed listener, which searches again with an empty query.
    instanceComboViewer.addSelectionChangedListener(e -> {
      if (!e.getSelection().isEmpty()) {
        selectedIntegrateInstance = (IntegrateInstance) instanceComboViewer.getStructuredSelection().getFirstElement();
        this.searchParamBuilder = SearchParam.builder();

        searchTrackerDocuments();
        searchText.setText("");
      } else {
        selectedIntegrateInstance = null;
      }
    });

    createTrackerTableViewer(trackerViewComposite);

    noMatchesLbl = new Label(trackerViewComposite, SWT.NONE);
    GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).applyTo(noMatchesLbl);
    noMatchesLbl.setText("Your search returned no matches");
    // Hidden until displayTrackerTable shows it after a search without rows.
    GridUtil.exclude(noMatchesLbl);

    MenuManager menuManager = new MenuManager();
    Menu menu = menuManager.createContextMenu(trackerTableViewer.getTable());
    trackerTableViewer.getTable().setMenu(menu);

    // Registering the menu with the site lets other contributions add entries, and the table
    // becomes the view's selection provider.
    getSite().registerContextMenu(menuManager, trackerTableViewer);
    getViewSite().setSelectionProvider(trackerTableViewer);

    // This label starts visible; displayTrackerTable hides it once it runs with an instance
    // selected.
    noSelectedIntegrateInstanceLbl = new Label(trackerViewComposite, SWT.NONE);
    GridDataFactory.swtDefaults().align(SWT.CENTER, SWT.CENTER).applyTo(noSelectedIntegrateInstanceLbl);
    noSelectedIntegrateInstanceLbl.setText("There is no selected Integrate instance");

    // setSelection fires the listener above, which sets selectedIntegrateInstance and searches;
    // with no connected instance, only the placeholder is shown.
    if (!integrateInstances.isEmpty()) {
      instanceComboViewer.setSelection(new StructuredSelection(integrateInstances.get(0)));
    } else {
      displayTrackerTable(false);
    }
  }

  /**
   * Stops listening to the instance store and stops the auto refresh loop.
   */
  @Override
  public void dispose() {
    super.dispose();
    if (integrateInstanceListener != null) {
      integrateInstanceManager
          .getIntegrateInstanceStore()
          .removeIntegrateInstanceListener(integrateInstanceListener);
    }

    if (refreshTrackerDocumentsJob != null) refreshTrackerDocumentsJob.cancel();
  }

  /**
   * Any other adapter request gets null rather than the ViewPart default.
   */
  @Override
  public <T> T getAdapter(Class<T> adapter) {
    // Provide a tabbed property sheet page for this view
    if (adapter == IPropertySheetPage.class) {
      return (T) new TabbedPropertySheetPage(this);
    }
    return null;
  }

  /**
   * The tabbed property sheet looks up its tabs and sections under this contributor id.
   */
  @Override
  public String getContributorId() {
    return "io.toro.coder.tracker.ui.properties";
  }

  @Override
  public void setFocus() {
    searchText.setFocus();
  }

  /**
   * Create the search field, and its component.
   *
   * @param parent the parent composite
   */
  private void createSearchControl(Composite parent) {
    // The six columns hold the search box, the refresh toolbar, the auto refresh checkbox and the
    // Quick Filter, Advanced Filter and Clear buttons.
    Composite searchComposite = new Composite(parent, SWT.NONE);
    GridLayoutFactory.fillDefaults().numColumns(6).applyTo(searchComposite);
    GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(searchComposite);

    searchText = new Text(searchComposite, SWT.SEARCH | SWT.ICON_CANCEL | SWT.ICON_SEARCH);
    searchText.setMessage("Search Tracker...");
    GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).applyTo(searchText);
    // Typing searches 300 ms after the text stops changing, while Enter below searches at once.
    WidgetProperties.text(SWT.Modify).observeDelayed(300, searchText)
        .addValueChangeListener(e -> searchForTrackerDocuments());
    searchText.addKeyListener(KeyListener.keyPressedAdapter(e -> {
      if (e.keyCode == SWT.CR) {
        searchForTrackerDocuments();
      }
    }));

    ToolBar toolBar = new ToolBar(searchComposite, SWT.FLAT);
    CoderStyleUtil.styleFlatButton(toolBar);
    var refreshBtn = new ToolItem(toolBar, SWT.NONE);
    refreshBtn.setImage(CoderUIPlugin.getImage(Images.REFRESH));
    // Refresh reruns the search with the builder as it stands, so text that the delayed listener
    // has not yet picked up is not included.
    refreshBtn.addSelectionListener((ISelectionListener) listener -> searchTrackerDocuments());

    autoRefreshButton = new Button(searchComposite, SWT.CHECK);
    autoRefreshButton.setText("Auto refresh");
    // Ticking starts the five-second refresh loop; unticking cancels it.
    autoRefreshButton.addSelectionListener((ISelectionListener) listener -> toggleTrackerAutoRefresh());

    Button quickFilterButton = new Button(searchComposite, SWT.TOGGLE);
    quickFilterButton.setText("Quick Filter");
    // Showing the bar builds fresh drop-downs from the last search's facets, and hiding it removes
    // every item; the update and the parent layout make the change appear.
    quickFilterButton.addSelectionListener((ISelectionListener) listener -> {
      if (quickFilterButton.getSelection()) {
        quickFilterButton.setText("Hide Filter");
        createSearchFilterToolItem(quickFiltersToolBarMngr);
        GridUtil.include(quickFiltersToolBarMngr.getControl());
      } else {
        quickFilterButton.setText("Quick Filter");
        Arrays.asList(quickFiltersToolBarMngr.getItems()).forEach(item -> quickFiltersToolBarMngr.remove(item));
        GridUtil.exclude(quickFiltersToolBarMngr.getControl());
      }
      quickFiltersToolBarMngr.update(true);
      quickFiltersToolBarMngr.getControl().getParent().layout();
    });

    Button advancedFilterButton = new Button(searchComposite, SWT.NONE);
    advancedFilterButton.setText("Advanced Filter");
    // Opens the filter dialog for the selected instance; with an empty combo selection, only the
    // auto refresh stop below happens.
    advancedFilterButton.addSelectionListener((ISelectionListener) listener -> {
      if (!instanceComboViewer.getStructuredSelection().isEmpty()) {
        IntegrateInstance integrateInstance = (IntegrateInstance) instanceComboViewer
            .getStructuredSelection()
            .getFirstElement();

        Optional<SearchParam> searchParamOpt = TrackerSearchFilterDialog
            .addSearchFilter(searchComposite.getShell(), integrateInstance);

        searchParamOpt.ifPresent(searchParam -> {
          // The dialog's parameters replace all earlier filters, including the query and the quick
          // filter values.
          this.searchParamBuilder = searchParam.toBuilder();
          searchTrackerDocuments();
        });
      }
      // The checkbox is unticked whether or not a filter was chosen, and the auto refresh stops.
      autoRefreshButton.setSelection(false);
      toggleTrackerAutoRefresh();
    });

    Button clearButton = new Button(searchComposite, SWT.NONE);
    clearButton.setText("Clear");
    clearButton.setToolTipText("Clear the search filters");
    // Resets the filters and the quick filter checks, searches, then empties the search box.
    clearButton.addSelectionListener((ISelectionListener) listener -> {
      this.searchParamBuilder = SearchParam.builder();
      this.quickFiltersSelected.clear();
      searchTrackerDocuments();
      searchText.setText("");
    });

    // Built last but placed in the parent below the search row; the Quick Filter listener reads
    // this field only when clicked, after it exists.
    quickFiltersToolBarMngr = new ToolBarManager(SWT.FLAT);
    GridDataFactory.fillDefaults().grab(true, false).applyTo(
        quickFiltersToolBarMngr.createControl(parent));
    GridUtil.exclude(quickFiltersToolBarMngr.getControl());
  }

  /**
   * Create the search filter tool item.
   *
   * @param toolBarManager the tool bar manager receiving the filter drop downs
   */
  private void createSearchFilterToolItem(ToolBarManager toolBarManager) {
    // Adds eight drop-downs, one per TrackerProperty, each filled from the facets of
    // trackerSearchResult; they are empty when no search has completed.
    senderIdDropDownAction = new MenuDropDownAction(toolBarManager.getControl(), null, "Sender Id", null);
    senderIdDropDownAction.setText("Sender Id");
    createContributionItemMenus(senderIdDropDownAction.getMenuManager(), TrackerProperty.SENDER_ID);
    toolBarManager.add(senderIdDropDownAction);
    toolBarManager.add(new Separator());

    receiverIdDropDownAction = new MenuDropDownAction(toolBarManager.getControl(), null, "Receiver Id", null);
    receiverIdDropDownAction.setText("Receiver Id");
    createContributionItemMenus(receiverIdDropDownAction.getMenuManager(), TrackerProperty.RECEIVER_ID);
    toolBarManager.add(receiverIdDropDownAction);
    toolBarManager.add(new Separator());

    monthDropDownAction = new MenuDropDownAction(toolBarManager.getControl(), null, "Month", null);
    monthDropDownAction.setText("Month");
    createContributionItemMenus(monthDropDownAction.getMenuManager(), TrackerProperty.MONTH);
    toolBarManager.add(monthDropDownAction);
    toolBarManager.add(new Separator());

    stateDropDownAction = new MenuDropDownAction(toolBarManager.getControl(), null, "State", null);
    stateDropDownAction.setText("State");
    createContributionItemMenus(stateDropDownAction.getMenuManager(), TrackerProperty.STATE);
    toolBarManager.add(stateDropDownAction);
    toolBarManager.add(new Separator());

    yearDropDownAction = new MenuDropDownAction(toolBarManager.getControl(), null, "Year", null);
    yearDropDownAction.setText("Year");
    createContributionItemMenus(yearDropDownAction.getMenuManager(), TrackerProperty.YEAR);
    toolBarManager.add(yearDropDownAction);
    toolBarManager.add(new Separator());

    documentIdDropDownAction = new MenuDropDownAction(toolBarManager.getControl(), null, "Document Type Id", null);
    documentIdDropDownAction.setText("Document Type Id");
    createContributionItemMenus(documentIdDropDownAction.getMenuManager(), TrackerProperty.DOCUMENT_TYPE_ID);
    toolBarManager.add(documentIdDropDownAction);
    toolBarManager.add(new Separator());

    usernameDropDownAction = new MenuDropDownAction(toolBarManager.getControl(), null, "Username", null);
    usernameDropDownAction.setText("Username");
    createContributionItemMenus(usernameDropDownAction.getMenuManager(), TrackerProperty.USERNAME);
    toolBarManager.add(usernameDropDownAction);
    toolBarManager.add(new Separator());

    dayDropDownAction = new MenuDropDownAction(toolBarManager.getControl(), null, "Day", null);
    dayDropDownAction.setText("Day");
    createContributionItemMenus(dayDropDownAction.getMenuManager(), TrackerProperty.DAY);
    toolBarManager.add(dayDropDownAction);

    toolBarManager.update(true);
  }

  /**
   * Create the tracker table viewer.
   *
   * @param parent the parent composite
   */
  private void createTrackerTableViewer(Composite parent) {
    tableViewerComposite = new Composite(parent, SWT.NONE);
    tableViewerComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

    // SWT.VIRTUAL makes the table ask the lazy content provider for each row only when the row is
    // about to be shown.
    trackerTableViewer = new TableViewer(tableViewerComposite, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL
        | SWT.BORDER | SWT.VIRTUAL | SWT.FULL_SELECTION);
    searchText.addKeyListener(new UpDownFocusKeyListener(trackerTableViewer.getTable()));

    TrackerTableViewerContentProvider trackerTableViewerContentProvider = new TrackerTableViewerContentProvider();
    trackerTableViewer.setContentProvider(trackerTableViewerContentProvider);
    // A double-click runs the open tracker document command; a failure is logged and shown.
    trackerTableViewer.addDoubleClickListener(listener -> {
      IHandlerService handlerService = getSite().getService(IHandlerService.class);
      try {
        handlerService.executeCommand(TrackerUIConstants.ID_COMMAND_OPEN_TRACKER_DOCUMENT, null);
      } catch (ExecutionException | NotDefinedException | NotEnabledException | NotHandledException e) {
        StatusManager.getManager().handle(ExceptionUtil.
            createMultiStatus("Failed to execute open tracker document command", e), StatusManager.LOG | StatusManager.SHOW);
      }
    });
    trackerTableViewer.getTable().setHeaderVisible(true);
    trackerTableViewer.getTable().setLinesVisible(false);

    systemIDColumn = createTableViewerColumn("Internal Id", 0, trackerTableViewer);
    systemIDColumn.setLabelProvider(new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        if (element instanceof TrackerDocument) {
          return ((TrackerDocument) element).getDocument().internalId();
        }

        return super.getText(element);
      }
    });

    timeReceivedColumn = createTableViewerColumn("Time Received", 1, trackerTableViewer);
    // The age is computed each time a row is drawn, so it advances only when the row is repainted.
    timeReceivedColumn.setLabelProvider(new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        if (element instanceof TrackerDocument) {
          var stamp = new Timestamp(((TrackerDocument) element).getDocument().timestamp());

          long now = System.currentTimeMillis();
          long then = stamp.getTime();

          // toMinutes truncates, so any age under a minute is 0 and shows as a few seconds ago.
          long minutes = TimeUnit.MILLISECONDS.toMinutes(now - then);

          return getTime(minutes);
        }

        return super.getText(element);
      }
    });

    externalIDColumn = createTableViewerColumn("External Id", 2, trackerTableViewer);
    externalIDColumn.setLabelProvider(new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        if (element instanceof TrackerDocument) {
          return ((TrackerDocument) element).getDocument().externalId();
        }

        return super.getText(element);
      }
    });

    documentTypeColumn = createTableViewerColumn("Document Type", 3, trackerTableViewer);
    documentTypeColumn.setLabelProvider(new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        if (element instanceof TrackerDocument) {
          return ((TrackerDocument) element).getDocument().type().name();
        }

        return super.getText(element);
      }
    });

    stateColumn = createTableViewerColumn("State", 4, trackerTableViewer);
    stateColumn.setLabelProvider(new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        if (element instanceof TrackerDocument) {
          return ((TrackerDocument) element).getDocument().stateName();
        }

        return super.getText(element);
      }
    });

    senderColumn = createTableViewerColumn("Sender", 5, trackerTableViewer);
    senderColumn.setLabelProvider(new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        if (element instanceof TrackerDocument) {
          return ((TrackerDocument) element).getDocument().senderId();
        }

        return super.getText(element);
      }
    });

    receiverColumn = createTableViewerColumn("Receiver", 6, trackerTableViewer);
    receiverColumn.setLabelProvider(new ColumnLabelProvider() {
      @Override
      public String getText(Object element) {
        if (element instanceof TrackerDocument) {
          return ((TrackerDocument) element).getDocument().receiverId();
        }

        return super.getText(element);
      }
    });

    // Equal weights share the table width evenly among the seven columns, and each column can
    // still be resized.
    var tableColumnLayout = new TableColumnLayout();
    tableViewerComposite.setLayout(tableColumnLayout);
    tableColumnLayout.setColumnData(systemIDColumn.getColumn(), new ColumnWeightData(50, true));
    tableColumnLayout.setColumnData(timeReceivedColumn.getColumn(), new ColumnWeightData(50, true));
    tableColumnLayout.setColumnData(externalIDColumn.getColumn(), new ColumnWeightData(50, true));
    tableColumnLayout.setColumnData(documentTypeColumn.getColumn(), new ColumnWeightData(50, true));
    tableColumnLayout.setColumnData(stateColumn.getColumn(), new ColumnWeightData(50, true));
    tableColumnLayout.setColumnData(senderColumn.getColumn(), new ColumnWeightData(50, true));
    tableColumnLayout.setColumnData(receiverColumn.getColumn(), new ColumnWeightData(50, true));
  }

  /**
   * Columns appear in creation order and can be resized and moved by the user.
   */
  private TableViewerColumn createTableViewerColumn(String title, int colNumber, TableViewer tableViewer) {
    var viewerColumn = new TableViewerColumn(tableViewer, SWT.NONE);
    var column = viewerColumn.getColumn();
    column.setText(title);
    column.setResizable(true);
    column.setMoveable(true);

    return viewerColumn;
  }

  /**
   * Update the toolbar item menu actions once the {@link DocumentSearchResult} is being set.
   */
  private void updateToolbarItemAction() {
    // With the quick filter bar hidden, there are no drop-downs to rebuild.
    if (quickFiltersToolBarMngr.getItems().length == 0) return;
    updateToolbarItemAction(senderIdDropDownAction, TrackerProperty.SENDER_ID);
    updateToolbarItemAction(receiverIdDropDownAction, TrackerProperty.RECEIVER_ID);
    updateToolbarItemAction(monthDropDownAction, TrackerProperty.MONTH);
    updateToolbarItemAction(stateDropDownAction, TrackerProperty.STATE);
    updateToolbarItemAction(yearDropDownAction, TrackerProperty.YEAR);
    updateToolbarItemAction(documentIdDropDownAction, TrackerProperty.DOCUMENT_TYPE_ID);
    updateToolbarItemAction(usernameDropDownAction, TrackerProperty.USERNAME);
    updateToolbarItemAction(dayDropDownAction, TrackerProperty.DAY);
    this.quickFiltersToolBarMngr.update(true);
  }

  /**
   * Update the {@link MenuDropDownAction} with the {@link TrackerProperty} facets from the
   * returned {@link DocumentSearchResult}.
   *
   * @param action   The {@link MenuDropDownAction}
   * @param property The {@link TrackerProperty}
   */
  private void updateToolbarItemAction(MenuDropDownAction action, TrackerProperty property) {
    // All entries are removed and rebuilt, so the counts and checks follow the new result.
    Arrays.asList(action.getMenuManager().getItems()).forEach(item -> action.getMenuManager().remove(item));
    createContributionItemMenus(action.getMenuManager(), property);
  }

  /**
   * Create the {@code MenuDropDownAction} drop down sub menu actions.
   *
   * @param menuManager the menu receiving the actions
   * @param property    the facet the actions filter by
   */
  private void createContributionItemMenus(MenuManager menuManager, TrackerProperty property) {
    // No entries until a completed search has set trackerSearchResult. Only the facet whose name
    // equals the property key is used, and fields with a zero count get no menu entry.
    if (trackerSearchResult == null) return;
    trackerSearchResult.facets().forEach(facet -> {
      if (facet.name().equals(property.getKey())) {
        facet.fields().forEach(field -> {
          if (field.count() != 0) {
            // The label shows the field name, an @ and its count; for example, a field named X
            // with count 12 reads X@ : 12.
            Action action = new Action(String.format("%s@", field.name()) + " : " + field.count()) {
              @Override
              public void run() {
                // Choosing an entry passes the field name to the builder method for this facet,
                // records the facet as selected and searches again with the new filters.
                String value = field.name();
                switch (property) {
                  case SENDER_ID:
                    searchParamBuilder.senderIds(value);
                    quickFiltersSelected.add(TrackerProperty.SENDER_ID);
                    break;
                  case RECEIVER_ID:
                    searchParamBuilder.receiverIds(value);
                    quickFiltersSelected.add(TrackerProperty.RECEIVER_ID);
                    break;
                  case MONTH:
                    // The name must match a Month constant, and the year and day names below must
                    // parse as integers; other values make valueOf throw.
                    searchParamBuilder.months(Month.valueOf(value));
                    quickFiltersSelected.add(TrackerProperty.MONTH);
                    break;
                  case STATE:
                    searchParamBuilder.stateNames(value);
                    quickFiltersSelected.add(TrackerProperty.STATE);
                    break;
                  case YEAR:
                    searchParamBuilder.years(Integer.valueOf(value));
                    quickFiltersSelected.add(TrackerProperty.YEAR);
                    break;
                  case DOCUMENT_TYPE_ID:
                    searchParamBuilder.documentTypeIds(value);
                    quickFiltersSelected.add(TrackerProperty.DOCUMENT_TYPE_ID);
                    break;
                  case USERNAME:
                    searchParamBuilder.usernames(value);
                    quickFiltersSelected.add(TrackerProperty.USERNAME);
                    break;
                  case DAY:
                    searchParamBuilder.days(Integer.valueOf(value));
                    quickFiltersSelected.add(TrackerProperty.DAY);
                    break;
                  default:
                    break;
                }
                searchTrackerDocuments();
              }
            };
            // Every entry of a selected facet is checked, not only the value that was chosen.
            if (quickFiltersSelected.contains(property)) action.setChecked(true);
            menuManager.add(action);
          }
        });
      }
    });
  }

  /**
   * Used by the search box listeners: puts the current text into the query, then searches.
   */
  private void searchForTrackerDocuments() {
    // With no connected instance there is nothing to search, so only the facet menus are rebuilt.
    if (integrateInstances.size() == 0) {
      updateToolbarItemAction();

      return;
    }

    searchParamBuilder.query(searchText.getText());
    searchTrackerDocuments();
  }

  /**
   * Rebuilds the combo from the connected instances whenever the store reports a change, whatever
   * the event holds.
   */
  private void handleIntegrateInstanceChanged(IntegrateInstanceChangedEvent e) {
    // Update the widgets on the UI thread
    Display.getDefault().asyncExec(() -> {
      searchText.setText("");
      integrateInstances.clear();
      var connectedIntegrateInstances = getIntegrateInstance();
      // With none connected, the refresh and the pending search are stopped, the checkbox is
      // unticked, the table is hidden and the filters are reset.
      if (connectedIntegrateInstances.isEmpty()) {
        if (refreshTrackerDocumentsJob != null) {
          refreshTrackerDocumentsJob.cancel();
        }
        if (trackerSearchJob != null && !trackerSearchJob.isCanceled()) {
          trackerSearchJob.setCanceled(true);
        }

        autoRefreshButton.setSelection(false);
        displayTrackerTable(false);
        this.searchParamBuilder = SearchParam.builder();
      } else {
        integrateInstances.addAll(connectedIntegrateInstances);
        // Combo.select sends no selection event, so the combo listener does not run; the field is
        // set here, and the existing filters are kept.
        selectedIntegrateInstance = integrateInstances.get(0);
        instanceComboViewer.getCombo().select(0);
        // Searches at once and, if auto refresh is ticked, schedules the next refresh.
        refreshTrackerDocuments();
      }
    });
  }

  /**
   * Make the {@link SearchParam} from the current search filters.
   *
   * @return the search parameters with the page size applied
   */
  private SearchParam makeSearchParam() {
    // Sets the page size on the shared builder, so every search and page fetch asks for 100 rows
    // per page.
    return searchParamBuilder
        .pageSize(PAGE_SIZE).build();
  }

  /**
   * Turns an age in whole minutes into a relative phrase. Hours are used below 1152 minutes (19.2
   * hours), and days below 43800 minutes (about 30.4 days). Months are used below 525600 minutes
   * (365 days), and years after that. Counts are rounded: 150 minutes is 2.5 hours and shows as "3
   * hours ago". The "a day ago", "a month ago" and "a year ago" bands end at 2160, 65700 and 788400
   * minutes, one and a half units.
   */
  private String getTime(long minutes) {
    if (minutes == 0) {
      return "a few seconds ago";
    } else if (minutes < 60) {
      if (minutes == 1) {
        return "a minute ago";
      }
      return minutes + " minutes ago";
    } else if (minutes >= 60 && minutes < 1152) {
      if (minutes < 90) {
        return "an hour ago";
      }
      // For example, 100 minutes is about 1.67 hours and shows as 2 hours ago; 1151 minutes is
      // about 19.2 hours and shows as 19.
      return Math.round((minutes / 60.0)) + " hours ago";
    } else if (minutes >= 1152 && minutes < 43800) {
      if (minutes < 2160) {
        return "a day ago";
      }
      // For example, 2160 minutes is exactly 1.5 days, which rounds to 2 days ago, and 43799
      // minutes shows as 30 days ago.
      return Math.round((minutes / 1440.0)) + " days ago";
    } else if (minutes >= 43800 && minutes < 525600) {
      if (minutes < 65700) {
        return "a month ago";
      }
      // A month is taken as 43800 minutes; 525599 minutes is just under 12 months and shows as 12
      // months ago.
      return Math.round((minutes / 43800.0)) + " months ago";
    } else if (minutes >= 525600) {
      if (minutes < 788400) {
        return "a year ago";
      }
      // A year is 525600 minutes; 788400 minutes is 1.5 years and shows as 2 years ago.
      return Math.round((minutes / 525600.0)) + " years ago";
    }

    return null;
  }

  /**
   * Toggle on or off the auto refresh based on {@link Button#getSelection()} state.
   */
  private void toggleTrackerAutoRefresh() {
    // Reads the checkbox state, so callers set the selection first. A tick creates a new job, runs
    // a search at once and schedules the next run 5000 ms later.
    if (!autoRefreshButton.getSelection() && refreshTrackerDocumentsJob != null) {
      refreshTrackerDocumentsJob.cancel();
    } else if (autoRefreshButton.getSelection()) {
      refreshTrackerDocumentsJob = new RefreshTrackerDocumentsJob();

      // We do first refresh then schedule it periodically
      refreshTrackerDocuments();
      scheduleRefresh();
    }
  }

  /**
   * Instances that are not connected are left out of the combo.
   */
  private List<IntegrateInstance> getIntegrateInstance() {
    return integrateInstanceManager
        .getIntegrateInstanceStore()
        .getInstances()
        .stream()
        .filter(instance -> instance.isConnected())
        .collect(Collectors.toList());
  }

  /**
   * Does nothing without a selected instance. The previous search is marked cancelled, and the new
   * job takes the filters as they are now. The shared rule keeps it from running alongside an
   * earlier search or page fetch.
   */
  private void searchTrackerDocuments() {
    if (selectedIntegrateInstance == null) return;

    if (trackerSearchJob != null && !trackerSearchJob.isCanceled()) {
      trackerSearchJob.setCanceled(true);
    }

    trackerSearchJob = new SearchTrackerDocumentJob(makeSearchParam());
    CoderJobRunner.getInstance().runJob("Searching Tracker Documents", trackerSearchJob);
  }

  /**
   * The delay is 5000 ms. Calls are ignored unless auto refresh is ticked.
   */
  private void scheduleRefresh() {
    // Both checks let a stopped loop end: once the box is unticked, the job is not rescheduled.
    if (refreshTrackerDocumentsJob != null && autoRefreshButton.getSelection()) {
      refreshTrackerDocumentsJob.schedule(5000);
    }
  }

  /**
   * Called by the refresh job on each run, so every run searches and schedules the next one while
   * auto refresh stays ticked.
   */
  private void refreshTrackerDocuments() {
    searchTrackerDocuments();
    scheduleRefresh();
  }

  /**
   * Display the tracker table viewer if {@code display} equal to {@code true}
   * then the table will be displayed.
   *
   * @param display whether the table is shown
   */
  private void displayTrackerTable(boolean display) {
    // The table and the no-matches label are shown in turn, and with no selected instance the
    // no-instance label replaces both. For example, display false with no instance hides the table
    // and the no-matches label and shows the no-instance label.
    GridUtil.setExcluded(tableViewerComposite, !display);
    GridUtil.setExcluded(noMatchesLbl, display);

    if (selectedIntegrateInstance == null) {
      GridUtil.exclude(noMatchesLbl);
      GridUtil.include(noSelectedIntegrateInstanceLbl);
    } else {
      GridUtil.exclude(noSelectedIntegrateInstanceLbl);
    }
    // The layout applies the exclusions made above.
    trackerViewComposite.layout();
  }

  /**
   * The refresh tracker documents job is a job runs in periodic interval which is
   * every 5 seconds tracker documents get refreshed.
   */
  private class RefreshTrackerDocumentsJob extends UIJob {
    /**
     * A UIJob, so scheduleRefresh may read the checkbox from it; as a system job it stays out of
     * the progress view.
     */
    public RefreshTrackerDocumentsJob() {
      super("Refresh tracker documents");
      setSystem(true);
      setPriority(Job.LONG);
    }

    @Override
    public IStatus runInUIThread(IProgressMonitor monitor) {
      refreshTrackerDocuments();

      return Status.OK_STATUS;
    }
  }

  /**
   * The lazy content provider for tracker document table viewer.
   */
  private class TrackerTableViewerContentProvider implements ILazyContentProvider {
    /**
     * Page state of the current input: previousPage is the page of the last fetch started, and
     * lastLoadedPage is the last page requested; all are counted from zero.
     */
    private int currentPage = 0, previousPage = 0, lastLoadedPage = 0;
    private HashSet<Integer> pageRequestedAlready;
    private FetchTrackerDocumentsJob fetchTrackerDocumentJob;

    /**
     * Called by setInput for each completed search; page 0 is marked as requested because the
     * search already brought it.
     */
    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      trackerDocuments = (List<TrackerDocument>) newInput;
      pageRequestedAlready = new HashSet<Integer>();
      pageRequestedAlready.add(0);
      previousPage = 0;
      lastLoadedPage = 0;
    }

    /**
     * The table calls this for each row it shows. A row on a page that is neither the one just
     * fetched nor already requested starts one job for every page up to it, and the row is filled
     * if it is already held. For example, index 350 after a new search gives page 3, so table
     * pages 1 to 3 are requested.
     */
    @Override
    public void updateElement(int index) {
      if (trackerDocuments == null) return;
      currentPage = index / PAGE_SIZE;
      if (currentPage != previousPage && !pageRequestedAlready.contains(currentPage)) {
        fetchTrackerDocumentJob = new FetchTrackerDocumentsJob(lastLoadedPage, currentPage);
        CoderJobRunner.getInstance().runJob("Fetch Tracker Document", fetchTrackerDocumentJob);

        // Pages are marked as requested at once, so scrolling over them again does not start a
        // second job while this one runs.
        for (int i = lastLoadedPage; i < currentPage; i++) {
          pageRequestedAlready.add(i + 1);
        }
        // The set holds pages 0 up to currentPage, and the element read last becomes
        // lastLoadedPage, where the next fetch starts.
        lastLoadedPage = (int) pageRequestedAlready.toArray()[pageRequestedAlready.size() - 1];
        previousPage = currentPage;
      }

      // A row not held yet stays blank until the fetch job pushes its page into the table.
      if (trackerDocuments.size() > index) {
        trackerTableViewer.replace(trackerDocuments.get(index), index);
      }
    }

    /**
     * Cancels only the most recently started fetch job.
     */
    @Override
    public void dispose() {
      if (fetchTrackerDocumentJob != null) {
        fetchTrackerDocumentJob.setCanceled(true);
      }
    }

  }
}
