package app.camera.fit;

import android.graphics.Rect;
import android.util.Log;

import com.journeyapps.barcodescanner.Size;

public class CropStrategy extends SizeSelector {
    @Override
    public float computeScore(Size candidate, Size viewfinder) {
        // A non-positive candidate.width or candidate.height scores 0, so that candidate sorts last, and
        // the division by candidate.width below never divides by zero.
        if (candidate.width <= 0 || candidate.height <= 0) return 0f;
        // Penalise candidates that have to be scaled up to cover the viewfinder.
        Size candidateViewFinder = candidate.scaleCrop(viewfinder);
        float w = 1.0F * candidateViewFinder.width / candidate.width;
        // When w > 1, the score is (1/w)^1.1. For w = 2 that is about 0.466. Otherwise w itself is
        // used.
        float zoom_out_coefficient = w > 1.0f ? (float)Math.pow(1.0f / w, 1.1) : w;

        // The scaled size over the viewfinder (at least 1), so the more is cropped the lower the score.
        w = 1.0F * candidateViewFinder.width / viewfinder.width;
        float h = 1.0F * candidateViewFinder.height / viewfinder.height;
        float wh = h * w;
        // This is the inverse cube of the area ratio. For wh = 2 it is 0.125, and for wh = 1 (no
        // crop) it is 1.
        float match_coefficient = 1.0f / wh / wh / wh;

        return match_coefficient * zoom_out_coefficient;
    }

    @Override
    public Rect computeRect(Size candidate, Size viewfinder) {
        Size fake = candidate.scaleCrop(viewfinder);
        Log.i("j", "Preview: " + candidate + "; Scaled: " + fake + "; Want: " + viewfinder);
        // Halving the overshoot centres fake on the viewfinder. For fake.width 1200 and viewfinder.width
        // 1000 the rect spans -100 to 1100. Odd differences truncate toward zero.
        int xOff = (fake.width - viewfinder.width) / 2;
        int yOff = (fake.height - viewfinder.height) / 2;
        xOff = -xOff;
        yOff = -yOff;
        return new Rect(xOff, yOff, fake.width + xOff, fake.height + yOff);
    }
}
