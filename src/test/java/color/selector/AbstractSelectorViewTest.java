/*
 * Tests how a selector view turns touches and code calls into colour callbacks on the
 * ColorPickerView it is given. The red slider maps a 0..1 selector position to a red channel of
 * 0..200, so the red value in each callback shows the position: on the 200 px wide view, x = 50
 * gives 0.25 and red 50. Each test gets a fresh picker and slider from setUp, and the listener
 * appends every callback to a shared list. The last test switches the picker to ActionMode.LAST,
 * so the callback comes only on release.
 */
package color.selector;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.skydoves.colorpickerview.ActionMode;
import com.skydoves.colorpickerview.ColorEnvelope;
import com.skydoves.colorpickerview.ColorPickerView;
import com.skydoves.colorpickerview.listeners.ColorEnvelopeListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AbstractSelectorViewTest {
    /** A red slider, as a caller of the library writes one: red = position * 200. */
    static class RedSlider extends AbstractSelectorView {
        RedSlider(Context context) {
            // No attribute set is passed, and initAttributes does nothing, so the slider starts
            // with the base class defaults.
            super(context, null);
        }

        @Override
        public void initAttributes(AttributeSet attrs) {
        }

        @Override
        public int getSelectorColor() {
            // Position 1 gives red 200 and position 0.5 gives red 100, so the colour in a callback
            // can be traced back to the position.
            return Color.rgb(Math.round(selectorPosition * 200), 0, 0);
        }

        @Override
        public void onLayoutComplete() {
        }

        @Override
        public void applyPaint(Paint paint) {
        }
    }

    final List<String> fired = new ArrayList<>();
    RedSlider slider;
    ColorPickerView picker;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        picker = new ColorPickerView(context);
        picker.setColorListener(new ColorEnvelopeListener() {
            @Override
            public void onColorSelected(ColorEnvelope envelope, boolean fromUser) {
                // Each entry is the red channel followed by where the change came from, for
                // example "50 user" for a touch and "100 code" for setSelectedX.
                fired.add(Color.red(envelope.getColor()) + (fromUser ? " user" : " code"));
            }
        });
        slider = new RedSlider(context);
        // The field is set directly so that the slider's changes reach this picker's listener.
        slider.colorPickerView = picker;
        // An exact 200 by 20 px size makes an x coordinate read as a fraction of 200: 50 becomes
        // 0.25 and 150 becomes 0.75.
        slider.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        slider.layout(0, 0, 200, 20);
    }

    static MotionEvent touch(int action, float x) {
        long t = SystemClock.uptimeMillis();
        // The y value of 10 lies inside the 20 px height, and the meta state is 0.
        return MotionEvent.obtain(t, t, action, x, 10, 0);
    }

    @Test
    public void touchFiresTheUserColourAndSetSelectedXTheCodeColour() {
        slider.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50));
        // x = 400 is past the 200 px width, yet the position stays at 1, which gives red 200.
        slider.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 400));
        assertEquals(List.of("50 user", "200 user"), fired);
        assertEquals(1f, slider.getSelectorPosition(), 0f);

        fired.clear();
        // 100 of 200 px gives position 0.5, so red is 100, and the change is reported with
        // fromUser false.
        slider.setSelectedX(100);
        assertEquals(List.of("100 code"), fired);
        assertEquals(100, slider.getSelectedX());
    }

    @Test
    public void lastActionModeFiresOnlyOnRelease() {
        picker.setActionMode(ActionMode.LAST);
        slider.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20));
        slider.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100));
        assertEquals(List.of(), fired);
        // Only the release fires: 150 / 200 = 0.75, and 0.75 * 200 gives red 150.
        slider.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 150));
        assertEquals(List.of("150 user"), fired);
    }
}
