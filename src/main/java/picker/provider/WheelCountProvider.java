/*
 * Abstract source of how many items a WheelPicker shows, with each subclass answering per picker.
 */
package picker.provider;

import io.itimetraveler.widget.picker.WheelPicker;

public abstract class WheelCountProvider {

  abstract public int getItemCount(WheelPicker picker);
}
