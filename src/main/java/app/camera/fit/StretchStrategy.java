package app.camera.fit;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.Size;

public class StretchStrategy extends SizeSelector {
    /**
     * Folds a ratio to at least 1, so 0.5 and 2 count as the same deviation.
     */
    public static float normalizeRatio(float ratio) {
        if (ratio < 1.0F) {
            return 1.0F / ratio;
        }
        return ratio;
    }

    @Override
    public Rect computeRect(Size camera, Size want) {
        // Always covers the whole want area from the origin, ignoring camera, so the picture is
        // stretched rather than cropped.
        return new Rect(0, 0, want.width, want.height);
    }

    @Override
    public float computeScore(Size candidate, Size viewfinder) {
        if (candidate.width <= 0 || candidate.height <= 0) return 0f;
        // Penalise both size and aspect ratio differences from the viewfinder.
        float w = 1.0F * candidate.width / viewfinder.width;
        w = normalizeRatio(w);
        float h = 1.0F * candidate.height / viewfinder.height;
        h = normalizeRatio(h);
        // A candidate twice as large in width with equal height gives w = 2 and h = 1, so the
        // coefficient is 0.5.
        float scale_coefficient = 1.0F / w / h;

        float ratio_diff = 1.0F * candidate.width / candidate.height / (viewfinder.width * 1.0F / viewfinder.height);
        ratio_diff = normalizeRatio(ratio_diff);
        // Cubed, not squared. An aspect mismatch of 1.2 gives about 0.579.
        float ratio_diff_squared_end_inversed = 1.0F / ratio_diff / ratio_diff / ratio_diff;

        return scale_coefficient * ratio_diff_squared_end_inversed;
    }

}
