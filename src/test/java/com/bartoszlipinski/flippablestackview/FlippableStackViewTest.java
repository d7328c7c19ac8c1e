/*
 * Checks that a flippable stack with three pages and a horizontal setting opens on the last page,
 * index 2, and sets an offscreen page limit of 4. The pages are plain TextViews served by a
 * minimal PagerAdapter, and the test lets the main looper run before it reads the view's state.
 */
package com.bartoszlipinski.flippablestackview;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class FlippableStackViewTest {
    @Test
    public void showsTheLastPageOnTop() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlippableStackView stack = new FlippableStackView(activity);
        TextView[] pages = new TextView[3];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new TextView(activity);
            pages[i].setText("card " + i);
        }
        // The stack is set up with the page count before the adapter is attached.
        stack.setStack(pages.length, StackAdapter.Settings.HORIZONTAL);
        stack.setAdapter(new PagerAdapter() {
            @Override public int getCount() { return pages.length; }
            @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
            @Override public Object instantiateItem(ViewGroup container, int position) {
                // The page view is both added to the container and returned as its key, so
                // isViewFromObject can match by identity.
                container.addView(pages[position]);
                return pages[position];
            }
            @Override public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        activity.setContentView(stack);
        // Idling the main looper runs any posted work before the assertions read the current item.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, stack.getCurrentItem());
        assertEquals(4, stack.getOffscreenPageLimit());
    }
}
