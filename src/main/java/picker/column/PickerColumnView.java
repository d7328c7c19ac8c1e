/*
 * Shows one picker column as a vertical list of row views inside a scroll view, and rebuilds that
 * list from its WheelAdapter whenever the adapter's observable reports a change. Tapping a row
 * goes through setSelectedPosition, which stores the index, marks only that row's view as selected
 * and tells the listener. refresh keeps the stored index unless the rows shrink below it.
 */
package picker.column;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import picker.provider.WheelAdapter;

/**
 * One wheel column: a scrolling list of the adapter's row views, of which the user picks one by
 * tapping it. The picked row is shown selected and reported to the listener.
 */
public class PickerColumnView extends ScrollView implements PickerColumn {

  public final WheelAdapter adapter;
  public final LinearLayout rows;
  public ColumnListener listener;
  public int selected = 0;

  public PickerColumnView(Context context, WheelAdapter adapter) {
    super(context);
    this.adapter = adapter;
    rows = new LinearLayout(context);
    rows.setOrientation(LinearLayout.VERTICAL);
    addView(rows);
    // The observer is registered before the first refresh, so any later notifyChanged on the
    // adapter rebuilds the rows.
    adapter.dataSetObservable.registerObserver(new DataSetObserver() {
      @Override
      public void onChanged() {
        refresh();
      }
    });
    refresh();
  }

  /**
   * Rebinds every row, reusing the views already shown.
   */
  public void refresh() {
    int count = adapter.getCount();
    // Surplus views are removed from the end, so the view at index i always belongs to adapter
    // position i.
    while (rows.getChildCount() > count) {
      rows.removeViewAt(rows.getChildCount() - 1);
    }
    for (int i = 0; i < count; i++) {
      View old = i < rows.getChildCount() ? rows.getChildAt(i) : null;
      View row = adapter.getView(i, old, rows);
      // A view the adapter did not reuse replaces the old one at the same index.
      if (row != old) {
        if (old != null) {
          rows.removeViewAt(i);
        }
        rows.addView(row, i);
      }
      final int position = i;
      // Listeners are set again on every refresh, so each one holds its row's current position.
      row.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          setSelectedPosition(position);
        }
      });
    }
    // For example, with row 5 selected and 3 rows left, the selection becomes row 0 without the
    // listener being told.
    if (selected >= count) {
      selected = 0;
    }
    markSelected();
  }

  public void setSelectedPosition(int position) {
    selected = position;
    markSelected();
    if (listener != null) {
      listener.onColumnChanged(this, position);
    }
  }

  void markSelected() {
    for (int i = 0; i < rows.getChildCount(); i++) {
      rows.getChildAt(i).setSelected(i == selected);
    }
  }

  public WheelAdapter getAdapter() {
    return adapter;
  }

  public int getSelectedPosition() {
    return selected;
  }
}
