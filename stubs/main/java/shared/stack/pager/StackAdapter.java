// Stand-in for the card-stack library's page transformer (not served): it draws the pages behind the
// current one at its place, smaller and offset across the paging axis, so they read as a stack.
package shared.stack.pager;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class StackAdapter implements ViewPager.PageTransformer {

    public enum Settings {
        HORIZONTAL(StackPager.HORIZONTAL), VERTICAL(StackPager.VERTICAL);

        public final int orientation;

        Settings(int orientation) {
            this.orientation = orientation;
        }
    }

    public enum Anchor {
        CENTER
    }

    public final int pageLimit;
    public final Settings settings;
    public final float margin;
    public final float maxScale;
    public final float minScale;
    public final Anchor anchor;

    public StackAdapter(int pageLimit, Settings settings, float margin, float maxScale, float minScale, Anchor anchor) {
        this.pageLimit = Math.max(1, pageLimit);
        this.settings = settings;
        this.margin = margin;
        this.maxScale = maxScale;
        this.minScale = minScale;
        this.anchor = anchor;
    }

    /**
     * position 0 is the current page, negative positions are the pages below it in the stack and
     * positive ones pages leaving it.
     */
    @Override
    public void transformPage(View page, float position) {
        boolean vertical = settings.orientation == StackPager.VERTICAL;
        float width = page.getWidth();
        float height = page.getHeight();
        page.setPivotX(width / 2);
        page.setPivotY(height / 2);
        if (position >= 0) {
            page.setScaleX(1);
            page.setScaleY(1);
            page.setAlpha(1);
            page.setTranslationX(vertical ? -position * width : 0);
            page.setTranslationY(vertical ? position * height : 0);
            return;
        }
        float depth = -position;
        float scale = depth <= 1 ? 1 - (1 - maxScale) * depth
                : maxScale - (maxScale - minScale) * (depth - 1) / pageLimit;
        scale = Math.max(minScale, scale);
        float cross = vertical ? width : height;
        float peek = (1 - margin) * cross / (pageLimit + 1);
        float offset = -((1 - scale) / 2 * cross + depth * peek);
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(depth > pageLimit ? 0 : 1);
        page.setTranslationX(vertical ? offset : -position * width);
        page.setTranslationY(vertical ? 0 : offset);
    }
}
