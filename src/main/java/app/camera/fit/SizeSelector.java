package app.camera.fit;

import android.graphics.Rect;
import android.util.Log;

import c.f.a.r;

import java.util.Collections;
import java.util.List;

public abstract class SizeSelector {
    public abstract float computeScore(r preview, r want);

    public abstract Rect computeRect(r camera, r want);

    /**
     * Sorts the caller's list in place. A null viewfinder leaves the order unchanged, and an empty
     * list throws IndexOutOfBoundsException.
     */
    public r chooseBest(List<r> sorted, r viewfinder) {
        if (viewfinder != null) {
            Collections.sort(sorted, new ScoreComparator(this, viewfinder));
        }
        Log.i("n", "Viewfinder size: " + viewfinder);
        Log.i("n", "Preview in order of preference: " + sorted);
        r result = sorted.get(0);
        return result;
    }
}
