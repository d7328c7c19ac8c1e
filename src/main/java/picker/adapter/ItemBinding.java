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

}
