/*
 * Picker adapter whose columns are independent: a change in one column notifies no other column,
 * and init does no setup.
 */
package picker.adapter;

import android.content.Context;

import io.itimetraveler.widget.picker.WheelPicker;

import picker.column.PickerColumn;

public class SimplePickerAdapter extends PickerAdapter {


  public SimplePickerAdapter(WheelPicker picker,Context context, PickerConfig config) {
    super(picker,context,config);
  }


  @Override
  public void onColumnChanged(PickerColumn pickerColumn, int curIndex, int column) {

  }

  @Override
  public void init() {

  }
}
