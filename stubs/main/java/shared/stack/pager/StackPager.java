// Stand-in for the card-stack library's pager (not served): an androidx ViewPager, which pages
// horizontally, the one orientation the app uses.
package shared.stack.pager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class StackPager extends ViewPager {
    public static final int HORIZONTAL = 0;

    public StackPager(Context context) {
        super(context);
    }

    public StackPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** HORIZONTAL is ViewPager's own paging, so nothing changes. */
    public void setOrientation(int orientation) {
    }
}
