/*
 * Builds all children once from a TableAdapter: one view per cell position plus column headers,
 * row headers and a corner, each a TextView. Cells sit at fixed content positions while the view
 * scrolls itself, clamped to the content. The headers are moved to the scroll offset on every
 * scroll so they stay frozen, and all sizes are LayoutParams values times the scale factor. Model
 * changes arrive through tableChanged and are batched into one requestDraw that rebinds and tints
 * the cells. Touch feeds a pinch detector and a gesture detector that drive selectedSet, which
 * drawChild frames. setValue and paste validate first, then write every value through setItems.
 */
package com.obtevia.android.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtevia.android.event.TableModelEvent;
import com.obtevia.android.event.TableModelListener;
import com.obtevia.android.model.TableModel;
import com.obtevia.android.widget.table.CellValueConverter;
import com.obtevia.android.widget.table.IncOrDecCellDialog;
import com.obtevia.android.widget.table.TableAdapter;
import com.obtevia.enigma.R;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Table of a TableAdapter's cells under a frozen header row (column names) and beside a frozen
 * header column (row names). Cells take the model's colour, the running cell its active colour.
 * A tap selects a cell, a tap on a header its row or column, a long press and drag a block of
 * cells; a tap on a selected cell opens IncOrDecCellDialog for the selection. A drag scrolls and a
 * pinch zooms.
 */
public class TableView extends ViewGroup implements TableModelListener {

	/**
	 * Sizes of the table before the scale factor is applied.
	 */
	public static class LayoutParams {
		/**
		 * Each setter multiplies its dp by this and truncates: 30 dp at density 2.0 gives 60 px,
		 * at 1.5 gives 45 px.
		 */
		private final float density;
		private int cellHeight;
		private int cellWidth;
		private int columnHeaderWidth;
		/**
		 * Used as a pixel size times scaleFactor; the corner uses 60 percent of it.
		 */
		private int textSize;

		public LayoutParams(Context context) {
			density = context.getResources().getDisplayMetrics().density;
			setCellHeightByDpi(30);
			setCellWidthByDpi(65);
			setColumnHeaderWidthByDp(70);
			setTextSizeByDpi(20);
		}

		public void setCellHeightByDpi(int dp) {
			cellHeight = (int) (dp * density);
		}

		public void setCellWidthByDpi(int dp) {
			cellWidth = (int) (dp * density);
		}

		/**
		 * Width of the header column on the left.
		 */
		public void setColumnHeaderWidthByDp(int dp) {
			columnHeaderWidth = (int) (dp * density);
		}

		public void setTextSizeByDpi(int dp) {
			textSize = (int) (dp * density);
		}

		/**
		 * In pixels.
		 */
		public int getTextSize() {
			return textSize;
		}
	}

	/**
	 * A selected cell.
	 */
	public static class Selected {
		public final int row;
		public final int column;

		public Selected(int row, int column) {
			this.row = row;
			this.column = column;
		}

		@Override
		public boolean equals(Object o) {
			// Value equality lets a new Selected for the same cell match an entry already in the
			// selection.
			return o instanceof Selected && ((Selected) o).row == row && ((Selected) o).column == column;
		}

		@Override
		public int hashCode() {
			// Row 2, column 5 hashes to 2005.
			return row * 1000 + column;
		}
	}

	/**
	 * Handed to each IncOrDecCellDialog as it opens.
	 */
	public IncOrDecCellDialog.ValueFilter valueFilter;

	private LayoutParams params;
	private TableAdapter adapter;
	/**
	 * Multiplies every size; setScaleFactor keeps it between 0.5 and 3.0.
	 */
	private float scaleFactor = 1.0f;
	/**
	 * selectBlock and clearSelection empty and refill this same set in place.
	 */
	private Set<Selected> selectedSet = new HashSet<Selected>();
	/**
	 * Step value of the dialog: pushed into it on opening, read back from it in setValue while it
	 * is showing.
	 */
	private Integer incOrDec;
	private IncOrDecCellDialog dialog;

	/**
	 * Indexed by adapter position; setAdapter fills them and requestDraw rebinds them.
	 */
	private View[] cells = new View[0];
	private View[] columnHeaders = new View[0];
	private View[] rowHeaders = new View[0];
	private TextView corner;

	/**
	 * Cell where a long press began; while it is set, finger moves extend the block from it
	 * instead of scrolling.
	 */
	private Selected anchor;
	/**
	 * True while a requestDraw queued by tableChanged is still pending.
	 */
	private boolean refreshPending = false;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint selectionPaint = new Paint();
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;

	public TableView(Context context) {
		this(context, null);
	}

	public TableView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		params = new LayoutParams(context);
		selectionPaint.setStyle(Paint.Style.STROKE);
		selectionPaint.setColor(Color.BLACK);
		selectionPaint.setStrokeWidth(4);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event makes the detector deliver the tap, scroll and
				// long-press events that follow.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				onTap(e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// The second tap of a quick double tap comes here instead of onSingleTapUp, so the
				// first tap selects a cell and the second opens the dialog.
				onTap(e.getX(), e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				anchor = cellAt(e.getX(), e.getY());
				if (anchor != null) {
					selectBlock(anchor, anchor);
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// The distances are previous minus current position, so the content follows the
				// finger; scrollBy passes through the clamped scrollTo.
				scrollBy((int) dx, (int) dy);
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Factors multiply: pinching 1.5 at 2.5 asks for 3.75 and is held at 3.0.
				setScaleFactor(scaleFactor * detector.getScaleFactor());
				return true;
			}
		});
	}

	/**
	 * Inside TableView this is the nested LayoutParams, so this overloads rather than overrides
	 * View.setLayoutParams.
	 */
	public void setLayoutParams(LayoutParams params) {
		this.params = params;
		requestLayout();
	}

	public void setAdapter(TableAdapter adapter) {
		if (this.adapter != null) {
			// The old model stops notifying this view before the new one subscribes.
			this.adapter.getModel().removeTableModelListener(this);
		}
		this.adapter = adapter;
		adapter.getModel().addTableModelListener(this);
		// Child order is cells, column headers, row headers, corner; headers are drawn after the
		// cells and cover them when scrolled, and drawChild relies on this.
		removeAllViews();
		cells = new View[adapter.getCount()];
		for (int i = 0; i < cells.length; i++) {
			// Created once without a view to reuse; requestDraw later rebinds this same view.
			cells[i] = adapter.getView(i, null, this);
			addView(cells[i]);
		}
		columnHeaders = new View[adapter.getColumnHeaderAdapter().getCount()];
		for (int i = 0; i < columnHeaders.length; i++) {
			columnHeaders[i] = adapter.getColumnHeaderAdapter().getView(i, null, this);
			addView(columnHeaders[i]);
		}
		rowHeaders = new View[adapter.hasRowHeader() ? adapter.getRowHeaderAdapter().getCount() : 0];
		for (int i = 0; i < rowHeaders.length; i++) {
			rowHeaders[i] = adapter.getRowHeaderAdapter().getView(i, null, this);
			addView(rowHeaders[i]);
		}
		corner = new TextView(getContext());
		corner.setBackgroundResource(R.drawable.header_cell);
		corner.setTextColor(Color.BLACK);
		corner.setGravity(Gravity.CENTER);
		// Shows the column header name and row header name separated by a slash.
		corner.setText(adapter.getColumnHeaderName() + "/" + adapter.getRowHeaderName());
		addView(corner);
		requestDraw();
	}

	public void setScaleFactor(float scaleFactor) {
		// 0.3 becomes 0.5 and 4.0 becomes 3.0; the new size takes effect at the next layout.
		this.scaleFactor = Math.max(0.5f, Math.min(3.0f, scaleFactor));
		requestLayout();
		invalidate();
	}

	public float getScaleFactor() {
		return scaleFactor;
	}

	public void setSelectedSet(Set<Selected> selectedSet) {
		// Kept, not copied, so later selections clear and refill the caller's set.
		this.selectedSet = selectedSet;
		invalidate();
	}

	public Set<Selected> getSelectedSet() {
		return selectedSet;
	}

	public void setIncOrDec(Integer incOrDec) {
		this.incOrDec = incOrDec;
	}

	public Integer getIncOrDec() {
		return incOrDec;
	}

	/**
	 * Clears the selection; true when something was selected.
	 */
	public boolean clearSelection() {
		boolean had = !selectedSet.isEmpty();
		selectedSet.clear();
		invalidate();
		return had;
	}

	/**
	 * Reloads every cell from the adapter and redraws.
	 */
	public void requestDraw() {
		// Cleared first so a refresh queued earlier by tableChanged does nothing when it runs.
		refreshPending = false;
		if (adapter == null) {
			return;
		}
		TableModel model = adapter.getModel();
		for (int i = 0; i < cells.length; i++) {
			// Passing the existing view for reuse makes the adapter update it in place, so the
			// children stay the same.
			adapter.getView(i, cells[i], this);
			int row = adapter.getRowIndexFromPosition(i);
			int column = adapter.getColumnIndexFromPosition(i);
			// A running cell takes activeCellColor, any other colorFor; a null colour leaves the
			// background as it is.
			Integer color = model.isRunningAt(row, column) ? model.activeCellColor(row, column) : model.colorFor(row, column);
			Drawable background = cells[i].getBackground();
			if (background != null && color != null) {
				// mutate keeps the tint on this cell's drawable instead of state it may share with
				// others; MULTIPLY multiplies the background by the colour.
				background.mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
			}
		}
		// postInvalidate also works off the main thread.
		postInvalidate();
	}

	@Override
	public void tableChanged(TableModelEvent event) {
		// A transfer changes hundreds of cells at once, so they are reloaded together later.
		if (!refreshPending) {
			refreshPending = true;
			handler.post(new Runnable() {
				public void run() {
					// A requestDraw that ran in between cleared the flag, so this pass is skipped.
					if (refreshPending) requestDraw();
				}
			});
		}
	}

	/**
	 * Applies input to every selected editable cell: the input must pass the adapter's
	 * validators, then each cell gets the converter's result, brought into range by the model.
	 * Returns false, leaving the cells as they were, when nothing is selected or the input is
	 * refused.
	 */
	public boolean setValue(Object input, CellValueConverter converter) {
		if (adapter == null) {
			return false;
		}
		if (dialog != null && dialog.isShowing()) {
			// Keeps the step shown in the open dialog so the next opening starts from it.
			incOrDec = dialog.getValue();
		}
		// The raw input is validated once, before any cell is converted.
		String message = adapter.validate(input);
		if (message != null) {
			showMessage(message);
			return false;
		}
		TableModel model = adapter.getModel();
		// All values are computed before any cell is written; LinkedHashMap keeps the selection's
		// order for the writes.
		Map<Selected, Object> values = new LinkedHashMap<Selected, Object>();
		for (Selected s : selectedSet) {
			if (inTable(s) && model.isCellEditable(s.row, s.column)) {
				// The converter combines the cell's current item with the input; adjustValue then
				// fits the result to that cell.
				Object value = converter.convert(adapter.getItemAt(s.row, s.column), input);
				values.put(s, model.adjustValue(value, s.row, s.column));
			}
		}
		// Also false when every selected cell lies outside the table or is not editable.
		if (values.isEmpty()) {
			return false;
		}
		setItems(values);
		return true;
	}

	private void setItems(Map<Selected, Object> values) {
		for (Map.Entry<Selected, Object> entry : values.entrySet()) {
			// Cells are written one by one and redrawn once; a refresh queued by model events from
			// these writes is cancelled when requestDraw clears refreshPending.
			adapter.setItemAt(entry.getValue(), entry.getKey().row, entry.getKey().column);
		}
		requestDraw();
	}

	/**
	 * Adds copy and paste of the selected cells, as tab separated text, to the context menu.
	 */
	public void addContextMenuItem(ContextMenu menu) {
		// Copy gets menu order 1 and paste order 2; returning true marks the click as handled.
		menu.add(ContextMenu.NONE, ContextMenu.NONE, 1, R.string.action_copy).setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						copySelection();
						return true;
					}
				});
		menu.add(ContextMenu.NONE, ContextMenu.NONE, 2, R.string.action_paste).setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						pasteToSelection();
						return true;
					}
				});
	}

	public void openContextMenu() {
		Activity activity = activity();
		// Registered before every opening so the activity builds the context menu for this view.
		activity.registerForContextMenu(this);
		activity.openContextMenu(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The pinch detector sees every event, so a pinch can start at any time.
		scaleDetector.onTouchEvent(event);
		// During a long-press drag, moves only change the block and never reach the gesture
		// detector, so the table does not scroll.
		if (anchor != null && event.getAction() == MotionEvent.ACTION_MOVE) {
			Selected to = cellAt(event.getX(), event.getY());
			if (to != null) {
				selectBlock(anchor, to);
			}
			return true;
		}
		// Lifting or cancelling ends the drag; that event still goes on to the gesture detector.
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			anchor = null;
		}
		// While a pinch runs, no tap, long press or scroll is detected.
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		return true;
	}

	@Override
	public void scrollTo(int x, int y) {
		// With 1440 px of content in a 400 px wide view, x is held between 0 and 1040.
		int maxX = Math.max(0, contentWidth() - getWidth());
		int maxY = Math.max(0, contentHeight() - getHeight());
		super.scrollTo(Math.max(0, Math.min(maxX, x)), Math.max(0, Math.min(maxY, y)));
		// Only the frozen headers follow the scroll; the cells keep their place.
		layoutHeaders();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Asks for the full content size; resolveSize caps it by the parent's limit and scrolling
		// reaches the rest.
		setMeasuredDimension(resolveSize(contentWidth(), widthMeasureSpec),
				resolveSize(contentHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are placed from the adapter's positions; the bounds passed in are not used.
		layoutChildren();
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// The selection is framed over the cells and under the headers, which come after them.
		if (columnHeaders.length > 0 && child == columnHeaders[0]) {
			// columnHeaders[0] is the first child after the last cell; with no column headers no
			// frames are drawn.
			drawSelection(canvas);
		}
		return super.drawChild(canvas, child, drawingTime);
	}

	private void layoutChildren() {
		if (adapter == null) {
			return;
		}
		int cw = cellWidth();
		int ch = cellHeight();
		int hw = headerWidth();
		float textSize = params.getTextSize() * scaleFactor;
		for (int i = 0; i < cells.length; i++) {
			// With cw 130, ch 60 and hw 140, row 2 column 3 lands at x 530, y 180, past the header
			// column and header row.
			int x = hw + adapter.getColumnIndexFromPosition(i) * cw;
			int y = ch + adapter.getRowIndexFromPosition(i) * ch;
			place(cells[i], x, y, cw, textSize);
		}
		layoutHeaders();
	}

	private void layoutHeaders() {
		if (adapter == null) {
			return;
		}
		int cw = cellWidth();
		int ch = cellHeight();
		int hw = headerWidth();
		float textSize = params.getTextSize() * scaleFactor;
		for (int i = 0; i < columnHeaders.length; i++) {
			// Using the scroll offset as their top keeps column headers at the visible top while
			// they move sideways with the cells.
			place(columnHeaders[i], hw + i * cw, getScrollY(), cw, textSize);
		}
		for (int i = 0; i < rowHeaders.length; i++) {
			// Row headers likewise stay at the visible left edge and move up and down with the
			// cells.
			place(rowHeaders[i], getScrollX(), ch + i * ch, hw, textSize);
		}
		// The corner sits at the visible top left with 60 percent text and is hidden when there is
		// no header column.
		place(corner, getScrollX(), getScrollY(), hw > 0 ? hw : cw, textSize * 0.6f);
		corner.setVisibility(hw > 0 ? VISIBLE : GONE);
	}

	/**
	 * The cast requires every child to be a TextView; it is sized in pixels and laid out exactly
	 * at the given width and the cell height.
	 */
	private void place(View view, int x, int y, int width, float textSize) {
		((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(cellHeight(), MeasureSpec.EXACTLY));
		view.layout(x, y, x + width, y + cellHeight());
	}

	private void drawSelection(Canvas canvas) {
		for (Selected s : selectedSet) {
			if (inTable(s)) {
				// Frames use the cells' content coordinates, so they scroll with them; each is
				// inset 2 px.
				float x = headerWidth() + s.column * cellWidth();
				float y = cellHeight() + s.row * cellHeight();
				canvas.drawRect(x + 2, y + 2, x + cellWidth() - 2, y + cellHeight() - 2, selectionPaint);
			}
		}
	}

	private void onTap(float x, float y) {
		if (adapter == null) {
			return;
		}
		// Tap points are view coordinates: the header bands are tested without scroll, and scroll
		// is added only to find the index. Example: scrollX 100, x 300, hw 140, cw 130 gives
		// column 2.
		if (y < cellHeight() && x >= headerWidth()) {
			int column = (int) ((x + getScrollX() - headerWidth()) / cellWidth());
			// A header tap selects the whole column; a corner tap falls through to cellAt, which
			// returns null.
			selectBlock(new Selected(0, column), new Selected(adapter.getRowCount() - 1, column));
			return;
		}
		if (x < headerWidth() && y >= cellHeight()) {
			int row = (int) ((y + getScrollY() - cellHeight()) / cellHeight());
			selectBlock(new Selected(row, 0), new Selected(row, adapter.getColumnCount() - 1));
			return;
		}
		Selected cell = cellAt(x, y);
		if (cell == null) {
			return;
		}
		// A tap on a selected cell opens the dialog for the whole selection; any other tap
		// replaces the selection with that cell.
		if (selectedSet.contains(cell)) {
			showIncOrDecDialog();
		} else {
			selectBlock(cell, cell);
		}
	}

	private void showIncOrDecDialog() {
		// A new dialog each time; its value is set after show.
		dialog = IncOrDecCellDialog.getDilog(activity(), this);
		dialog.valueFilter = valueFilter;
		dialog.show();
		dialog.setValue(incOrDec);
	}

	private Selected cellAt(float x, float y) {
		if (adapter == null || x < headerWidth() || y < cellHeight()) {
			return null;
		}
		// Truncation maps any point inside a cell to it; points past the last row or column give
		// null.
		Selected cell = new Selected((int) ((y + getScrollY() - cellHeight()) / cellHeight()),
				(int) ((x + getScrollX() - headerWidth()) / cellWidth()));
		return inTable(cell) ? cell : null;
	}

	private void selectBlock(Selected from, Selected to) {
		selectedSet.clear();
		// Inclusive rectangle given in either direction; cells outside the table are skipped.
		for (int row = Math.min(from.row, to.row); row <= Math.max(from.row, to.row); row++) {
			for (int column = Math.min(from.column, to.column); column <= Math.max(from.column, to.column); column++) {
				Selected s = new Selected(row, column);
				if (inTable(s)) {
					selectedSet.add(s);
				}
			}
		}
		invalidate();
	}

	private void copySelection() {
		if (adapter == null || selectedSet.isEmpty()) {
			return;
		}
		// Copies the selection's bounding rectangle, unselected cells inside included. Selections
		// (1,1) and (2,3) give 2 lines of 3 tab separated fields, each ending in a newline.
		int top = Integer.MAX_VALUE, left = Integer.MAX_VALUE, bottom = -1, right = -1;
		for (Selected s : selectedSet) {
			if (inTable(s)) {
				top = Math.min(top, s.row);
				left = Math.min(left, s.column);
				bottom = Math.max(bottom, s.row);
				right = Math.max(right, s.column);
			}
		}
		StringBuilder text = new StringBuilder();
		for (int row = top; row <= bottom; row++) {
			for (int column = left; column <= right; column++) {
				// append(Object) writes a null item as the text null.
				text.append(adapter.getItemAt(row, column)).append(column < right ? "\t" : "\n");
			}
		}
		clipboard().setPrimaryClip(ClipData.newPlainText("table", text.toString()));
	}

	/**
	 * Pastes tab separated text from the top left selected cell on. Every value must pass the
	 * validators before any cell changes.
	 */
	private void pasteToSelection() {
		ClipData clip = clipboard().getPrimaryClip();
		if (adapter == null || selectedSet.isEmpty() || clip == null || clip.getItemCount() == 0) {
			return;
		}
		int top = Integer.MAX_VALUE, left = Integer.MAX_VALUE;
		// Top row and left column are found separately, so the paste starts at that corner even if
		// it is not selected.
		for (Selected s : selectedSet) {
			top = Math.min(top, s.row);
			left = Math.min(left, s.column);
		}
		TableModel model = adapter.getModel();
		Map<Selected, Object> values = new LinkedHashMap<Selected, Object>();
		// Only the first clip item is used, as text; split drops trailing empty lines and fields.
		String[] lines = clip.getItemAt(0).coerceToText(getContext()).toString().split("\n");
		for (int i = 0; i < lines.length; i++) {
			String[] fields = lines[i].split("\t");
			for (int j = 0; j < fields.length; j++) {
				Selected s = new Selected(top + i, left + j);
				// Fields landing outside the table or on a non-editable cell are skipped silently.
				if (!inTable(s) || !model.isCellEditable(s.row, s.column)) {
					continue;
				}
				// Trimming also drops a carriage return ending a line; the first refused field
				// aborts before setItems, so no cell changes.
				String message = adapter.validate(fields[j].trim());
				if (message != null) {
					showMessage(message);
					return;
				}
				values.put(s, model.adjustValue(fields[j].trim(), s.row, s.column));
			}
		}
		setItems(values);
	}

	private void showMessage(String message) {
		new AlertDialog.Builder(getContext())
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.title_error)
				.setMessage(message)
				.setPositiveButton(R.string.action_ok, null)
				.show();
	}

	private boolean inTable(Selected s) {
		return adapter != null && s.row >= 0 && s.column >= 0
				&& s.row < adapter.getRowCount() && s.column < adapter.getColumnCount();
	}

	private ClipboardManager clipboard() {
		return (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
	}

	private Activity activity() {
		Context context = getContext();
		// Unwraps to the Activity; the view must live in an Activity context, or the cast throws
		// ClassCastException.
		while (!(context instanceof Activity) && context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return (Activity) context;
	}

	private int cellWidth() {
		// Truncated after scaling: 130 px at 1.25 gives 162.
		return (int) (params.cellWidth * scaleFactor);
	}

	private int cellHeight() {
		return (int) (params.cellHeight * scaleFactor);
	}

	private int headerWidth() {
		// Zero when the adapter has no row header, so the cells start at the left edge.
		return adapter != null && adapter.hasRowHeader() ? (int) (params.columnHeaderWidth * scaleFactor) : 0;
	}

	private int contentWidth() {
		// A 140 px header column plus 10 columns of 130 px gives 1440 px.
		return headerWidth() + (adapter == null ? 0 : adapter.getColumnCount()) * cellWidth();
	}

	private int contentHeight() {
		// The extra cellHeight is the header row.
		return cellHeight() + (adapter == null ? 0 : adapter.getRowCount()) * cellHeight();
	}
}
