package picker.adapter;

/**
 * Called by the picker once its columns are built.
 */
public interface PickerLifecycle {
  void init();
}
