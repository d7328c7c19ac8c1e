/*
 * Base class for wheel-picker adapters, whose constructor builds a centred LinearLayout container
 * and adds it to the given picker. Subclasses react to column changes through onColumnChanged,
 * which identifies a column by its index in the columns list. The inner ColumnAdapter supplies one
 * column's items. It treats its provider as a TicketSeatFragment.SeatWheelAdapter, takes the item
 * count from that adapter's count field, and takes each title from one of the fragment ticket's
 * seat lists, chosen by the provider's kind.
 */
package picker.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ticket.ui.TicketSeatFragment;
import app.util.DensityUtils;
import io.itimetraveler.widget.picker.WheelPicker;

import java.util.LinkedList;
import java.util.List;

import picker.column.PickerColumn;
import picker.column.PickerColumnView;
import picker.provider.WheelAdapter;
import picker.provider.WheelCountProvider;

public abstract class PickerAdapter implements PickerLifecycle {

  /**
   * Order matters: a column's position in this list is the column number that onColumnChanged
   * receives.
   */
  public List<PickerColumnView> columns = new LinkedList<PickerColumnView>();
  public PickerConfig config;
  public WheelPicker picker;
  public Context context;
  public WheelPicker.OnItemSelectedListener listener;
  public ViewGroup container;
  public WheelCountProvider countProvider;
  public int[] selections;

  public PickerAdapter(WheelPicker picker,Context context,PickerConfig config){
    this.picker = picker;
    this.context = context;
    this.config =config;
    container = new LinearLayout(context);
    ((LinearLayout)container).setGravity(Gravity.CENTER);
    // Keeps the container's view state from being saved or restored along with the picker's
    // hierarchy state.
    container.setSaveFromParentEnabled(false);
    this.picker.addView(container);
  }

  public void setListener(WheelPicker.OnItemSelectedListener listener){
  }

  /**
   * curIndex is the newly selected item position, and column is the changed column's index in
   * columns.
   */
  public abstract void onColumnChanged(PickerColumn pickerColumn, int curIndex, int column);

  public class ColumnAdapter extends WheelAdapter {

    public WheelCountProvider provider;
    public int column;

    /**
     * A provider that is not a TicketSeatFragment.SeatWheelAdapter makes getCount and getView
     * throw ClassCastException.
     */
    public ColumnAdapter(WheelCountProvider countProvider,int column){
      this.provider=countProvider;
      this.column=column;
    }

    @Override
    public int getCount() {
      // The count field is read directly; getItemCount is not called.
      return ((TicketSeatFragment.SeatWheelAdapter)this.provider).count;
    }

    @Override
    public Object getItem(int position) {
      // Items carry no data object, so their text comes only from getView.
      return null;
    }

    @Override
    public long getItemId(int position) {
      // The id is the position itself, so item 3 has id 3.
      return position;
    }

    // Builds a new text item, or only rebinds the text of a recycled one.
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      String title;
      if (convertView == null){
        TicketSeatFragment.SeatWheelAdapter adapter = (TicketSeatFragment.SeatWheelAdapter)this.provider;
        // Kinds 1 to 3 select floors, areas and rows and any other kind reads seats;
        // position must be a valid index in that list.
        if (adapter.kind == 1) {
          title = String.valueOf(adapter.fragment.ticket.seatInfo.floors.get(position));
        } else if (adapter.kind == 2) {
          title = String.valueOf(adapter.fragment.ticket.seatInfo.areas.get(position));
        } else if (adapter.kind == 3) {
          title = String.valueOf(adapter.fragment.ticket.seatInfo.rows.get(position));
        }else {
          title = String.valueOf(adapter.fragment.ticket.seatInfo.seats.get(position));
        }

        TicketSeatFragment.StringPickerItem stringItem = adapter.fragment.new StringPickerItem(title);

        // Horizontal padding is 20 raw pixels, while vertical padding is 10 dp converted to pixels
        // for the fragment's screen density.
        convertView = new TextView(parent.getContext());
        convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        convertView.setPadding(20, DensityUtils.dpToPx(stringItem.fragment.getContext(), 10.0F), 20, DensityUtils.dpToPx(stringItem.fragment.getContext(), 10.0F));
        ((TextView)convertView).setGravity(Gravity.CENTER);
        ((TextView)convertView).setTextSize(20.0F);
        // The selected state comes first because ColorStateList uses the first matching entry; the
        // empty array matches any state, so unselected items take the second colour.
        int[][] states = new int[][]{{android.R.attr.state_selected}, new int[0]};
        int[] colors = new int[]{-13421773, -5592406};
        ColorStateList colorList = new ColorStateList(states, colors);
        ((TextView)convertView).setTextColor(colorList);
        ((TextView)convertView).setText(stringItem.value);
      }else{
        TicketSeatFragment.SeatWheelAdapter adapter = (TicketSeatFragment.SeatWheelAdapter)this.provider;
        if (adapter.kind == 1) {
          title = String.valueOf(adapter.fragment.ticket.seatInfo.floors.get(position));
        } else if (adapter.kind == 2) {
          title = String.valueOf(adapter.fragment.ticket.seatInfo.areas.get(position));
        } else if (adapter.kind == 3) {
          title = String.valueOf(adapter.fragment.ticket.seatInfo.rows.get(position));
        }else {
          title = String.valueOf(adapter.fragment.ticket.seatInfo.seats.get(position));
        }

        TicketSeatFragment.StringPickerItem stringItem = adapter.fragment.new StringPickerItem(title);

        // A recycled view that is not a TextView is returned unchanged and keeps showing its old
        // content.
        if (convertView instanceof TextView){
          ((TextView)convertView).setText(stringItem.value);
        }
      }

      return convertView;
    }


  }

}
