package picker.column;

/**
 * One column of a picker.
 */
public interface PickerColumn {

  /**
   * Told when the user picks another row of the column.
   */
  interface ColumnListener {
    void onColumnChanged(PickerColumn column, int curIndex);
  }
}
