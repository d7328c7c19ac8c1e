// Stand-in for the card-stack library's pager (not served): an androidx ViewPager that pages
// horizontally, or vertically by swapping the touch axes when set to VERTICAL.
package shared.stack.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class StackPager extends ViewPager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    public int orientation = HORIZONTAL;

    public StackPager(Context context) {
        super(context);
    }

    public StackPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercepted = super.onInterceptTouchEvent(swapAxes(event));
        swapAxes(event);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(swapAxes(event));
    }

    /**
     * In VERTICAL mode a vertical drag reaches ViewPager as a horizontal one (and back again).
     */
    MotionEvent swapAxes(MotionEvent event) {
        if (orientation == VERTICAL && getWidth() > 0 && getHeight() > 0) {
            float x = event.getY() / getHeight() * getWidth();
            float y = event.getX() / getWidth() * getHeight();
            event.setLocation(x, y);
        }
        return event;
    }
}
