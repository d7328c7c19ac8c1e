/*
 * Base for preview-size strategies: subclasses score candidates and compute a placement rect, and
 * chooseBest sorts the list in place, highest score first, and returns its head.
 */
package app.camera.fit;

import android.graphics.Rect;
import android.util.Log;

import com.journeyapps.barcodescanner.Size;

import java.util.Collections;
import java.util.List;

public abstract class SizeSelector {
    public abstract float computeScore(Size preview, Size want);

    public abstract Rect computeRect(Size camera, Size want);

    public Size chooseBest(List<Size> sorted, Size viewfinder) {
        if (viewfinder != null) {
            Collections.sort(sorted, new ScoreComparator(this, viewfinder));
        }
        Log.i("n", "Viewfinder size: " + viewfinder);
        Log.i("n", "Preview in order of preference: " + sorted);
        // With a null viewfinder the list is not sorted, so its existing first entry wins; an
        // empty list throws.
        Size result = sorted.get(0);
        return result;
    }
}
