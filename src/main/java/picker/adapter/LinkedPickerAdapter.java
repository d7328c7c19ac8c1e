/*
 * Chains wheel columns so that a change in one column makes the next column reload its items; init
 * does no setup.
 */
package picker.adapter;

import android.content.Context;

import io.itimetraveler.widget.picker.WheelPicker;

import picker.column.PickerColumn;

public class LinkedPickerAdapter extends PickerAdapter {

  public LinkedPickerAdapter(WheelPicker picker,Context context, PickerConfig config) {
    super(picker,context,config);
  }


  @Override
  public void onColumnChanged(PickerColumn pickerColumn, int curIndex, int column) {
    // The bound check keeps column+1 in range, so with three columns a change in column 2 notifies
    // nothing.
    if (column < this.columns.size() - 1) {
      this.columns.get(column + 1).getAdapter().dataSetObservable.notifyChanged();
    }
  }

  @Override
  public void init() {

  }
}
