/*
 * Layout listener that detaches itself on its first callback and then calls onLayoutComplete on
 * its selector.
 */
package color.selector;

import android.view.ViewTreeObserver;

public class OneShotLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final AbstractSelectorView abstractSelectorView;

    public OneShotLayoutListener(AbstractSelectorView abstractSelectorView) {
        this.abstractSelectorView = abstractSelectorView;
    }

    @Override
    public void onGlobalLayout() {
        // runs once, after the first layout pass
        abstractSelectorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // Removal comes first, so a layout pass triggered by this call does not re-enter it.
        abstractSelectorView.onLayoutComplete();
    }

}
