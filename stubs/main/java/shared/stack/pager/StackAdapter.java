// Stand-in for the card-stack library's page transformer (not served): it draws the pages behind the
// current one at its place, smaller and offset vertically, so they read as a stack.
package shared.stack.pager;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class StackAdapter implements ViewPager.PageTransformer {

    public enum Settings {
        HORIZONTAL(StackPager.HORIZONTAL);

        public final int orientation;

        Settings(int orientation) {
            this.orientation = orientation;
        }
    }

    public enum Anchor {
        CENTER
    }

    public final int pageLimit;
    public final float margin;
    public final float maxScale;
    public final float minScale;

    public StackAdapter(int pageLimit, Settings settings, float margin, float maxScale, float minScale, Anchor anchor) {
        this.pageLimit = Math.max(1, pageLimit);
        this.margin = margin;
        this.maxScale = maxScale;
        this.minScale = minScale;
    }

    /**
     * position 0 is the current page, negative positions are the pages below it in the stack and
     * positive ones pages leaving it.
     */
    @Override
    public void transformPage(View page, float position) {
        float width = page.getWidth();
        float height = page.getHeight();
        page.setPivotX(width / 2);
        page.setPivotY(height / 2);
        if (position >= 0) {
            page.setScaleX(1);
            page.setScaleY(1);
            page.setAlpha(1);
            page.setTranslationX(0);
            page.setTranslationY(0);
            return;
        }
        float depth = -position;
        float scale = depth <= 1 ? 1 - (1 - maxScale) * depth
                : maxScale - (maxScale - minScale) * (depth - 1) / pageLimit;
        scale = Math.max(minScale, scale);
        float peek = (1 - margin) * height / (pageLimit + 1);
        float offset = -((1 - scale) / 2 * height + depth * peek);
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(depth > pageLimit ? 0 : 1);
        page.setTranslationX(-position * width);
        page.setTranslationY(offset);
    }
}
