/*
 * Holds picker display options, copied once from a PickerConfigBuilder at construction. The
 * builder's defaults enable selection and turn off auto-scroll, and loop starts false because it
 * is an unset boolean field.
 */
package picker.adapter;

public class PickerConfig {

  public boolean autoScroll;
  public boolean enableSelection;
  public int textColor;
  public int selectedTextColor;
  public boolean loop;

  /**
   * builder must not be null.
   */
  public PickerConfig(PickerConfig.PickerConfigBuilder builder) {
    this.autoScroll = builder.autoScroll;
    this.loop = builder.loop;
    this.enableSelection = builder.enableSelection;
    this.textColor = builder.textColor;
    this.selectedTextColor = builder.selectedTextColor;
  }

  public static final class PickerConfigBuilder {
    public boolean enableSelection = true;
    public int textColor = -13421773;
    public int selectedTextColor = -1;
    public boolean autoScroll = false;

    public boolean loop;
  }
}
