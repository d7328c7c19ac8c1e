// Stand-in for io.itimetraveler's WheelPicker widget, which no registry serves: a FrameLayout that
// builds its wheels through the project's picker.* classes (one PickerColumnView per column).
package io.itimetraveler.widget.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import picker.adapter.ItemBinding;
import picker.adapter.PickerAdapter;
import picker.adapter.PickerConfig;
import picker.adapter.SimplePickerAdapter;
import picker.column.PickerColumnView;
import picker.provider.WheelCountProvider;

public class WheelPicker extends FrameLayout {
    public PickerAdapter adapter;

    public WheelPicker(Context context) {
        super(context);
    }

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds provider.getItemCount(this) columns, each showing one ColumnAdapter of the provider.
     */
    public void setAdapter(WheelCountProvider provider) {
        removeAllViews();
        adapter = new SimplePickerAdapter(this, getContext(), new PickerConfig(new PickerConfig.PickerConfigBuilder()));
        adapter.countProvider = provider;
        int count = provider.getItemCount(this);
        for (int i = 0; i < count; i++) {
            PickerColumnView column = new PickerColumnView(getContext(), adapter.new ColumnAdapter(provider, i));
            column.listener = new ItemBinding(adapter, i);
            adapter.columns.add(column);
            adapter.container.addView(column);
        }
        adapter.init();
    }

    /**
     * The picked row of each column.
     */
    public int[] getSelectedPositions() {
        int[] positions = new int[adapter.columns.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = adapter.columns.get(i).getSelectedPosition();
        }
        return positions;
    }

    public interface OnItemSelectedListener {
    }
}
