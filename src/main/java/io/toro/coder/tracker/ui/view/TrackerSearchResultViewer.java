/*
 * Shows one page of tracker document search results in a table with a paging bar beneath it, and
 * reports navigation, selection and double-clicks back to its owner. The constructor builds every
 * widget at once; after that the owner supplies data only through setSearchResult, which stores
 * the paging info in the observable page value and swaps the contents of the observable documents
 * list. The table reads that list through an observable content provider. The result label, the
 * four arrow buttons and the toolbar's visibility are recomputed from page through data binding
 * and side effects. Button clicks and double-clicks are forwarded to callbacks set by the owner,
 * and each is skipped when its callback is null.
 */
package io.toro.coder.tracker.ui.view;

import com.google.common.base.Objects;

import io.toro.coder.tracker.ui.document.TrackerDocument;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.databind.DataBindingContext;
import io.toro.coder.ui.databind.SettableComputedValue;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.xtend.common.extensions.CollectionExtensions2;
import io.toro.coder.xtend.common.ui.control.ConfigurableColumnLabelProvider;
import io.toro.coder.xtend.common.ui.control.Controls;
import io.toro.martini.response.Paginated;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;
import org.eclipse.xtext.xbase.lib.Pure;

/**
 * Callers construct it with a parent composite, then set the callbacks and call setSearchResult;
 * until the first call the table is empty, the label is blank and the paging toolbar is hidden.
 */
@SuppressWarnings("all")
public class TrackerSearchResultViewer {
  /**
   * Get main control of this {@link TrackerSearchResultViewer}
   */
  @Accessors(AccessorType.PUBLIC_GETTER)
  private Control control;
  
  /**
   * The table of search result documents
   */
  @Accessors(AccessorType.PUBLIC_GETTER)
  private TableViewer table;
  
  /**
   * Next page event
   * 
   * The boolean parameter is true if want to move to last page, false to move
   * to next page
   */
  @Accessors(AccessorType.PUBLIC_SETTER)
  private Procedure1<? super Boolean> onNextPage;
  
  /**
   * Previous page event
   * 
   * The boolean parameter is true if want to move to first page, false to move
   * to previous page
   */
  @Accessors(AccessorType.PUBLIC_SETTER)
  private Procedure1<? super Boolean> onPreviousPage;
  
  /**
   * Double-click handler. Receives the double-clicked document
   */
  @Accessors(AccessorType.PUBLIC_SETTER)
  private Procedure1<? super TrackerDocument> onDoubleClick;
  
  /**
   * Latest selection on this control
   */
  @Accessors(AccessorType.PUBLIC_GETTER)
  private IObservableValue<IStructuredSelection> selection = new WritableValue<IStructuredSelection>(StructuredSelection.EMPTY, IStructuredSelection.class);
  
  /**
   * Holds the binding that keeps the result-count label's text in step with the page value.
   */
  @Extension
  private final DataBindingContext bindingContext = new DataBindingContext();
  
  /**
   * Formats a document's epoch-millisecond timestamp, down to milliseconds, for the Time Received
   * tooltip.
   */
  @Extension
  private final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  
  /**
   * Search result paging information
   */
  private final IObservableValue<Paginated<?>> page = new WritableValue<Paginated<?>>();
  
  /**
   * List of search result documents
   */
  private final IObservableList<TrackerDocument> documents = new WritableList<TrackerDocument>();
  
  public TrackerSearchResultViewer(final Composite parent) {
    // The whole widget tree is created here, so getControl and getTable return non-null values as
    // soon as construction finishes.
    this.control = this.createControls(parent);
  }
  
  /**
   * Set tracker document search result.
   * 
   * Pass {@code null} documents to clear the previous result.
   */
  public List<TrackerDocument> setSearchResult(final Paginated<?> page, final List<TrackerDocument> documents) {
    // The page value is set before the documents are replaced.
    List<TrackerDocument> ret = null;
    // Setting page re-runs the label computation and every button side effect; a null page blanks
    // the label, disables all four buttons and hides the toolbar.
    this.page.setValue(page);
    List<TrackerDocument> _xifexpression = null;
    // Null documents become an empty list, so the table is cleared rather than given null.
    if ((documents == null)) {
      _xifexpression = CollectionLiterals.<TrackerDocument>emptyList();
    } else {
      _xifexpression = documents;
    }
    // The observable list is refilled in place, so the content provider already attached to the
    // table sees the change; the method returns whatever replace yields.
    ret = CollectionExtensions2.<TrackerDocument>replace(this.documents, _xifexpression);
    return ret;
  }
  
  private Composite createControls(final Composite parent) {
    // Builds an outer composite with a grid layout holding a table area that grabs spare space
    // both ways, and below it a bar that grabs only horizontal space.
    final Procedure1<Composite> _function = (Composite it) -> {
      Controls.fillGridLayout(it);
      final Procedure1<Composite> _function_1 = (Composite it_1) -> {
        GridData _fillGridData = Controls.fillGridData(it_1);
        Controls.grabBoth(_fillGridData);
        Controls.tableColumnLayout(it_1);
        final Procedure1<TableViewer> _function_2 = (TableViewer it_2) -> {
          // The content provider must be set before setInput at the end of this block, because a
          // JFace viewer rejects input without one; the observable provider then follows additions
          // and removals on documents.
          final ObservableListContentProvider<Object> contentProvider = new ObservableListContentProvider<Object>();
          it_2.setContentProvider(contentProvider);
          // Stored here because the viewer is only reachable inside this builder callback.
          this.table = it_2;
          final Table tableWidget = it_2.getTable();
          tableWidget.setHeaderVisible(true);
          final Procedure1<TableViewerColumn> _function_3 = (TableViewerColumn it_3) -> {
            Controls.weight(it_3, 20, true);
            // Every column's label provider receives a TrackerDocument and shows one field of its
            // wrapped document.
            final Procedure1<ConfigurableColumnLabelProvider<TrackerDocument>> _function_4 = (ConfigurableColumnLabelProvider<TrackerDocument> it_4) -> {
              final Function1<TrackerDocument, String> _function_5 = (TrackerDocument it_5) -> {
                return it_5.getDocument().internalId();
              };
              it_4.setText(_function_5);
            };
            Controls.<TrackerDocument>labelProvider(it_3, TrackerDocument.class, _function_4);
          };
          Controls.newTableViewerColumn(it_2, "Internal Id", _function_3);
          final Procedure1<TableViewerColumn> _function_4 = (TableViewerColumn it_3) -> {
            Controls.weight(it_3, 10, true);
            final Procedure1<ConfigurableColumnLabelProvider<TrackerDocument>> _function_5 = (ConfigurableColumnLabelProvider<TrackerDocument> it_4) -> {
              final Function1<TrackerDocument, String> _function_6 = (TrackerDocument it_5) -> {
                // The cell shows the relative age from getAverageTime, computed against the clock
                // when the label is requested; nothing here refreshes it on a timer.
                return this.getAverageTime(it_5);
              };
              it_4.setText(_function_6);
              final Function1<TrackerDocument, String> _function_7 = (TrackerDocument it_5) -> {
                // The tooltip gives the exact time, passing the timestamp as a Long so the date
                // format treats it as epoch milliseconds.
                return this.simpleDateFormat.format(Long.valueOf(it_5.getDocument().timestamp()));
              };
              it_4.setToolTipText(_function_7);
            };
            Controls.<TrackerDocument>labelProvider(it_3, TrackerDocument.class, _function_5);
          };
          Controls.newTableViewerColumn(it_2, "Time Received", _function_4);
          final Procedure1<TableViewerColumn> _function_5 = (TableViewerColumn it_3) -> {
            Controls.weight(it_3, 15, true);
            final Procedure1<ConfigurableColumnLabelProvider<TrackerDocument>> _function_6 = (ConfigurableColumnLabelProvider<TrackerDocument> it_4) -> {
              final Function1<TrackerDocument, String> _function_7 = (TrackerDocument it_5) -> {
                return it_5.getDocument().externalId();
              };
              it_4.setText(_function_7);
            };
            Controls.<TrackerDocument>labelProvider(it_3, TrackerDocument.class, _function_6);
          };
          Controls.newTableViewerColumn(it_2, "External Id", _function_5);
          final Procedure1<TableViewerColumn> _function_6 = (TableViewerColumn it_3) -> {
            Controls.weight(it_3, 10, true);
            final Procedure1<ConfigurableColumnLabelProvider<TrackerDocument>> _function_7 = (ConfigurableColumnLabelProvider<TrackerDocument> it_4) -> {
              final Function1<TrackerDocument, String> _function_8 = (TrackerDocument it_5) -> {
                return it_5.getDocument().type().name();
              };
              it_4.setText(_function_8);
            };
            Controls.<TrackerDocument>labelProvider(it_3, TrackerDocument.class, _function_7);
          };
          Controls.newTableViewerColumn(it_2, "Document Type", _function_6);
          final Procedure1<TableViewerColumn> _function_7 = (TableViewerColumn it_3) -> {
            Controls.weight(it_3, 10, true);
            final Procedure1<ConfigurableColumnLabelProvider<TrackerDocument>> _function_8 = (ConfigurableColumnLabelProvider<TrackerDocument> it_4) -> {
              final Function1<TrackerDocument, String> _function_9 = (TrackerDocument it_5) -> {
                return it_5.getDocument().stateName();
              };
              it_4.setText(_function_9);
            };
            Controls.<TrackerDocument>labelProvider(it_3, TrackerDocument.class, _function_8);
          };
          Controls.newTableViewerColumn(it_2, "State", _function_7);
          final Procedure1<TableViewerColumn> _function_8 = (TableViewerColumn it_3) -> {
            Controls.weight(it_3, 20, true);
            final Procedure1<ConfigurableColumnLabelProvider<TrackerDocument>> _function_9 = (ConfigurableColumnLabelProvider<TrackerDocument> it_4) -> {
              final Function1<TrackerDocument, String> _function_10 = (TrackerDocument it_5) -> {
                return it_5.getDocument().senderId();
              };
              it_4.setText(_function_10);
            };
            Controls.<TrackerDocument>labelProvider(it_3, TrackerDocument.class, _function_9);
          };
          Controls.newTableViewerColumn(it_2, "Sender", _function_8);
          final Procedure1<TableViewerColumn> _function_9 = (TableViewerColumn it_3) -> {
            Controls.weight(it_3, 20, true);
            final Procedure1<ConfigurableColumnLabelProvider<TrackerDocument>> _function_10 = (ConfigurableColumnLabelProvider<TrackerDocument> it_4) -> {
              final Function1<TrackerDocument, String> _function_11 = (TrackerDocument it_5) -> {
                return it_5.getDocument().receiverId();
              };
              it_4.setText(_function_11);
            };
            Controls.<TrackerDocument>labelProvider(it_3, TrackerDocument.class, _function_10);
          };
          Controls.newTableViewerColumn(it_2, "Receiver", _function_9);
          final Procedure1<SelectionChangedEvent> _function_10 = (SelectionChangedEvent it_3) -> {
            // Each selection change is copied into the observable selection, so getSelection
            // observers and the double-click handler see the latest rows.
            IStructuredSelection _structuredSelection = it_3.getStructuredSelection();
            this.selection.setValue(_structuredSelection);
          };
          Controls.onSelection(it_2, _function_10);
          final Procedure1<DoubleClickEvent> _function_11 = (DoubleClickEvent it_3) -> {
            // With no callback set, the double-click is ignored; otherwise it acts on the first
            // element of the stored selection, cast to TrackerDocument.
            if ((this.onDoubleClick != null)) {
              Object _firstElement = this.selection.getValue().getFirstElement();
              this.onDoubleClick.apply(((TrackerDocument) _firstElement));
            }
          };
          Controls.onDoubleClick(it_2, _function_11);
          // The input is the live documents list, so later setSearchResult calls update the rows
          // without another setInput.
          it_2.setInput(this.documents);
        };
        Controls.newTable(it_1, 66306, _function_2);
      };
      Controls.newComposite(it, _function_1);
      final Procedure1<Composite> _function_12 = (Composite it_1) -> {
        // Two columns: the result label and, beside it, the paging toolbar, both aligned right and
        // centered.
        Controls.fillGridLayout(it_1, 2);
        GridData _fillHGridData = Controls.fillHGridData(it_1);
        Controls.hGrab(_fillHGridData);
        final Procedure1<Label> _function_13 = (Label it_2) -> {
          GridData _defaultGridData = Controls.defaultGridData(it_2);
          Controls.rightCenter(_defaultGridData);
          final Supplier<String> _function_14 = () -> {
            String ret = null;
            Paginated<?> _value = this.page.getValue();
            boolean _tripleEquals = (_value == null);
            if (_tripleEquals) {
              // With no page set, the label is blank.
              return "";
            }
            // Offset is the 1-based index of the first row on this page: page 3 with a limit of 20
            // gives (3-1)*20+1 = 41.
            final int offset = ((((this.page.getValue().page() - 1) * this.page.getValue().limit()) + 1));
            int _size = this.page.getValue().items().size();
            long _totalResults = this.page.getValue().totalResults();
            // When the page holds fewer items than the total, the total is appended, so 20 items
            // on page 3 of 95 results reads Results 41 - 60 of 95; when every result fits on this
            // page the of part is dropped, as in Results 1 - 7.
            boolean _notEquals = (_size != ((long)_totalResults));
            if (_notEquals) {
              StringConcatenation _builder = new StringConcatenation();
              _builder.append("Results ");
              String _formatLong = this.formatLong(offset);
              _builder.append(_formatLong);
              _builder.append(" - ");
              // The last index is offset plus item count minus one, so 20 items starting at 41 end
              // at 60.
              String _formatLong_1 = this.formatLong(((offset + this.page.getValue().items().size()) - 1));
              _builder.append(_formatLong_1);
              _builder.append(" of ");
              String _formatLong_2 = this.formatLong(this.page.getValue().totalResults());
              _builder.append(_formatLong_2);
              ret = _builder.toString();
            } else {
              StringConcatenation _builder_1 = new StringConcatenation();
              _builder_1.append("Results ");
              String _formatLong_3 = this.formatLong(offset);
              _builder_1.append(_formatLong_3);
              _builder_1.append(" - ");
              String _formatLong_4 = this.formatLong(((offset + this.page.getValue().items().size()) - 1));
              _builder_1.append(_formatLong_4);
              ret = _builder_1.toString();
            }
            return ret;
          };
          // The computed value reads page, so the label text is recomputed whenever
          // setSearchResult replaces the page.
          this.bindingContext.<Label>bind(it_2, SettableComputedValue.<String>create(_function_14));
        };
        Controls.newLabel(it_1, "", _function_13);
        final Procedure1<ToolBar> _function_14 = (ToolBar it_2) -> {
          CoderStyleUtil.styleFlatButton(it_2);
          GridData _defaultGridData = Controls.defaultGridData(it_2);
          Controls.rightCenter(_defaultGridData);
          final Procedure1<ToolItem> _function_15 = (ToolItem it_3) -> {
            it_3.setImage(CoderUIPlugin.getImage("move_left_first"));
            final Procedure1<SelectionEvent> _function_16 = (SelectionEvent it_4) -> {
              // The first-page button passes true; the owner decides how to reach the first page.
              if ((this.onPreviousPage != null)) {
                this.onPreviousPage.apply(Boolean.valueOf(true));
              }
            };
            Controls.onSelection(it_3, _function_16);
            // ISideEffect runs this now and again whenever page changes, because it reads page;
            // the button is off when there is no page and on for every page except page 1.
            Runnable _function_17 = () -> {
              boolean _xifexpression = false;
              Paginated<?> _value = this.page.getValue();
              boolean _tripleEquals = (_value == null);
              if (_tripleEquals) {
                _xifexpression = false;
              } else {
                _xifexpression = (this.page.getValue().page() != 1);
              }
              it_3.setEnabled(_xifexpression);
            };
            ISideEffect.create(_function_17);
          };
          Controls.newPushToolItem(it_2, _function_15);
          final Procedure1<ToolItem> _function_16 = (ToolItem it_3) -> {
            it_3.setImage(CoderUIPlugin.getImage("move_left"));
            final Procedure1<SelectionEvent> _function_17 = (SelectionEvent it_4) -> {
              if ((this.onPreviousPage != null)) {
                // The previous button passes false, meaning one page back, and uses the same page
                // != 1 enablement rule.
                this.onPreviousPage.apply(Boolean.valueOf(false));
              }
            };
            Controls.onSelection(it_3, _function_17);
            Runnable _function_18 = () -> {
              boolean _xifexpression = false;
              Paginated<?> _value = this.page.getValue();
              boolean _tripleEquals = (_value == null);
              if (_tripleEquals) {
                _xifexpression = false;
              } else {
                _xifexpression = (this.page.getValue().page() != 1);
              }
              it_3.setEnabled(_xifexpression);
            };
            ISideEffect.create(_function_18);
          };
          Controls.newPushToolItem(it_2, _function_16);
          final Procedure1<ToolItem> _function_17 = (ToolItem it_3) -> {
            it_3.setImage(CoderUIPlugin.getImage("move_right"));
            final Procedure1<SelectionEvent> _function_18 = (SelectionEvent it_4) -> {
              if ((this.onNextPage != null)) {
                // The next button passes false, meaning one page forward.
                this.onNextPage.apply(Boolean.valueOf(false));
              }
            };
            Controls.onSelection(it_3, _function_18);
            Runnable _function_19 = () -> {
              boolean _xifexpression = false;
              Paginated<?> _value = this.page.getValue();
              boolean _tripleEquals = (_value == null);
              if (_tripleEquals) {
                _xifexpression = false;
              } else {
                // Next and last are enabled only while the current page is below totalPages: page
                // 4 of 5 enables them, page 5 of 5 disables them.
                _xifexpression = (this.page.getValue().page() < this.page.getValue().totalPages());
              }
              it_3.setEnabled(_xifexpression);
            };
            ISideEffect.create(_function_19);
          };
          Controls.newPushToolItem(it_2, _function_17);
          final Procedure1<ToolItem> _function_18 = (ToolItem it_3) -> {
            it_3.setImage(CoderUIPlugin.getImage("move_right_last"));
            final Procedure1<SelectionEvent> _function_19 = (SelectionEvent it_4) -> {
              if ((this.onNextPage != null)) {
                // The last-page button passes true.
                this.onNextPage.apply(Boolean.valueOf(true));
              }
            };
            Controls.onSelection(it_3, _function_19);
            Runnable _function_20 = () -> {
              boolean _xifexpression = false;
              Paginated<?> _value = this.page.getValue();
              boolean _tripleEquals = (_value == null);
              if (_tripleEquals) {
                _xifexpression = false;
              } else {
                _xifexpression = (this.page.getValue().page() < this.page.getValue().totalPages());
              }
              it_3.setEnabled(_xifexpression);
            };
            ISideEffect.create(_function_20);
          };
          Controls.newPushToolItem(it_2, _function_18);
          Runnable _function_19 = () -> {
            // The whole toolbar stays hidden while page is null, so the arrows appear only after a
            // result has been set.
            boolean _isNotNull = (this.page.getValue() != null);
            it_2.setVisible(_isNotNull);
          };
          ISideEffect.create(_function_19);
        };
        Controls.newFlatToolBar(it_1, _function_14);
      };
      Controls.newComposite(it, _function_12);
    };
    return Controls.newComposite(parent, _function);
  }
  
  private String formatLong(final long n) {
    // Uses the default locale's grouping, so 1234567 becomes 1,234,567 in an English locale.
    return NumberFormat.getInstance().format(n);
  }
  
  /**
   * Describes the age of the document relative to now, e.g. "5 minutes ago".
   */
  private String getAverageTime(final TrackerDocument it) {
    // Whole elapsed minutes are matched against bands from smallest to largest, and the first
    // match wins; each band checks only its upper bound because earlier bands have already taken
    // the smaller values.
    String _xblockexpression = null;
    {
      final long now = System.currentTimeMillis();
      final long timestamp = it.getDocument().timestamp();
      final long _minus = (now - timestamp);
      // toMinutes drops the remainder, so 119 seconds counts as 1 minute.
      final long minutes = TimeUnit.MILLISECONDS.toMinutes(_minus);
      String matchResult = null;
      boolean matched = false;
      if (!matched) {
        // Anything under one full minute, for example 59 seconds, truncates to 0.
        if (Objects.equal(Long.valueOf(minutes), Long.valueOf(0L))) {
          matched=true;
          matchResult = "a few seconds ago";
        }
      }
      if (!matched) {
        if (Objects.equal(Long.valueOf(minutes), Long.valueOf(1L))) {
          matched=true;
          matchResult = "a minute ago";
        }
      }
      if (!matched) {
        // 2 to 59 minutes are shown as the exact count.
        if ((minutes < 60)) {
          matched=true;
          StringConcatenation _builder = new StringConcatenation();
          _builder.append(minutes);
          _builder.append(" minutes ago");
          matchResult = _builder.toString();
        }
      }
      if (!matched) {
        // 60 to 89 minutes read as an hour ago.
        if ((minutes < 90)) {
          matched=true;
          matchResult = "an hour ago";
        }
      }
      if (!matched) {
        if ((minutes < 1152)) {
          matched=true;
          StringConcatenation _builder_1 = new StringConcatenation();
          // Hours are rounded, not truncated: 100 minutes is 1.67 hours and prints 2 hours ago,
          // and 1151 minutes prints 19 hours ago.
          long _round = Math.round((minutes / 60.0));
          _builder_1.append(_round);
          _builder_1.append(" hours ago");
          matchResult = _builder_1.toString();
        }
      }
      if (!matched) {
        // 1152 to 2159 minutes read as a day ago.
        if ((minutes < 2160)) {
          matched=true;
          matchResult = "a day ago";
        }
      }
      if (!matched) {
        if ((minutes < 43800)) {
          matched=true;
          StringConcatenation _builder_2 = new StringConcatenation();
          // Days divide by 1440 and round: 3000 minutes gives 2.08, printed as 2 days ago.
          long _round_1 = Math.round((minutes / 1440.0));
          _builder_2.append(_round_1);
          _builder_2.append(" days ago");
          matchResult = _builder_2.toString();
        }
      }
      if (!matched) {
        // 43800 up to 65699 minutes read as a month ago.
        if ((minutes < 65700)) {
          matched=true;
          matchResult = "a month ago";
        }
      }
      if (!matched) {
        if ((minutes < 525600)) {
          matched=true;
          StringConcatenation _builder_3 = new StringConcatenation();
          // Months divide by 43800 and round: 100000 minutes gives 2.28, printed as 2 months ago.
          long _round_2 = Math.round((minutes / 43800.0));
          _builder_3.append(_round_2);
          _builder_3.append(" months ago");
          matchResult = _builder_3.toString();
        }
      }
      if (!matched) {
        // 525600 up to 788399 minutes read as a year ago.
        if ((minutes < 788400)) {
          matched=true;
          matchResult = "a year ago";
        }
      }
      if (!matched) {
        StringConcatenation _builder_4 = new StringConcatenation();
        // Anything larger divides by 525600 and rounds: 1000000 minutes gives 1.90, printed as 2
        // years ago.
        long _round_3 = Math.round((minutes / 525600.0));
        _builder_4.append(_round_3);
        _builder_4.append(" years ago");
        matchResult = _builder_4.toString();
      }
      _xblockexpression = matchResult;
    }
    return _xblockexpression;
  }
  
  /**
   * Get main control of this {@link TrackerSearchResultViewer}
   */
  @Pure
  public Control getControl() {
    // Returns the outer composite built in createControls, which the parent lays out.
    return this.control;
  }
  
  /**
   * The table of search result documents
   */
  @Pure
  public TableViewer getTable() {
    // Assigned during createControls, so it is non-null once the constructor returns.
    return this.table;
  }
  
  /**
   * Next page event
   * 
   * The boolean parameter is true if want to move to last page, false to move
   * to next page
   */
  public void setOnNextPage(final Procedure1<? super Boolean> onNextPage) {
    // Replaces any earlier callback; null turns the next and last buttons into no-ops.
    this.onNextPage = onNextPage;
  }
  
  /**
   * Previous page event
   * 
   * The boolean parameter is true if want to move to first page, false to move
   * to previous page
   */
  public void setOnPreviousPage(final Procedure1<? super Boolean> onPreviousPage) {
    // Replaces any earlier callback; null turns the first and previous buttons into no-ops.
    this.onPreviousPage = onPreviousPage;
  }
  
  /**
   * Double-click handler. Receives the double-clicked document
   */
  public void setOnDoubleClick(final Procedure1<? super TrackerDocument> onDoubleClick) {
    // Null makes double-clicks in the table do nothing.
    this.onDoubleClick = onDoubleClick;
  }
  
  /**
   * Latest selection on this control
   */
  @Pure
  public IObservableValue<IStructuredSelection> getSelection() {
    // Returns the live observable, not a snapshot; it starts as StructuredSelection.EMPTY rather
    // than null.
    return this.selection;
  }
}
