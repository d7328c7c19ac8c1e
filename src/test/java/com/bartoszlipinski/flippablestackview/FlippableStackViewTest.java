package com.bartoszlipinski.flippablestackview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import shared.stack.pager.StackAdapter;
import shared.stack.pager.StackPager;

@RunWith(RobolectricTestRunner.class)
public class FlippableStackViewTest {
    @Test
    public void showsTheLastPageOnTopOfASmallerStack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlippableStackView stack = new FlippableStackView(activity);
        TextView[] pages = new TextView[3];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new TextView(activity);
            pages[i].setText("card " + i);
        }
        stack.setStack(pages.length, StackAdapter.Settings.HORIZONTAL);
        stack.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return pages.length; }
            @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
            @Override public Object instantiateItem(ViewGroup container, int position) {
                container.addView(pages[position]);
                return pages[position];
            }
            @Override public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        activity.setContentView(stack);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, stack.getCurrentItem());
        assertEquals(StackPager.HORIZONTAL, stack.orientation);
        assertEquals(4, stack.getOffscreenPageLimit());
        // The transformer draws the top card whole and the ones below it smaller.
        assertEquals(1f, pages[2].getScaleX(), 0.001f);
        assertTrue("card 1 scale " + pages[1].getScaleX(), pages[1].getScaleX() < 1f);
        assertTrue(pages[0].getScaleX() < pages[1].getScaleX());
    }
}
