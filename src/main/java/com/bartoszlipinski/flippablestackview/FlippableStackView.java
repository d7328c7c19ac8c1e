/*
 * A StackPager that builds a StackAdapter from the given settings and installs it as the page
 * transformer, and that opens any new adapter on its last page. The two-argument setStack fills in
 * default margin, scales and a centre anchor.
 */
package com.bartoszlipinski.flippablestackview;

import android.content.Context;
import android.util.AttributeSet;

import shared.stack.pager.StackAdapter;
import shared.stack.pager.StackPager;
import androidx.viewpager.widget.PagerAdapter;

public class FlippableStackView extends StackPager {

    public FlippableStackView(Context context) {
        super(context);
    }

    public FlippableStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStack(int pageLimit, StackAdapter.Settings settings,
                         float margin, float maxScale, float minScale,
                         StackAdapter.Anchor anchor) {
        // The orientation from settings is applied before the adapter is built with those same
        // settings.
        setOrientation(settings.orientation);
        final StackAdapter adapter = new StackAdapter(pageLimit, settings, margin, maxScale,
                minScale, anchor);

        setPageTransformer(false, adapter);
        // One page more than pageLimit is kept offscreen.
        setOffscreenPageLimit(pageLimit + 1);
    }

    public void setStack(int stackCount, StackAdapter.Settings settings) {
        // Defaults: margin 0.8, maxScale 0.7, minScale 0.4, centre anchor.
        setStack(stackCount, settings, 0.8f, 0.7f, 0.4f, StackAdapter.Anchor.CENTER);
    }

    @Override
    public void setAdapter(final PagerAdapter adapter) {
        super.setAdapter(adapter);
        // count - 1 is the last index; an empty adapter passes -1, and a null adapter throws here.
        setCurrentItem(adapter.getCount() - 1);
    }

}
