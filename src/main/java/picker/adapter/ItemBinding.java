package picker.adapter;

import picker.column.PickerColumn;

public class ItemBinding implements PickerColumn.ColumnListener {

  /**
   * Both the adapter and the index are fixed once constructed.
   */
  public final PickerAdapter  owner;
  public final int index;

  public ItemBinding(PickerAdapter owner,int index) {
    this.owner =owner;
    this.index = index;
  }

  /**
   * Reports the change of this column to the adapter with the column's index.
   */
  @Override
  public void onColumnChanged(PickerColumn column, int curIndex) {
    owner.onColumnChanged(column, curIndex, index);
  }

}
