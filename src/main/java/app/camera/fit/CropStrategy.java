package app.camera.fit;

import android.graphics.Rect;
import android.util.Log;

import c.f.a.r;

public class CropStrategy extends SizeSelector {
    @Override
    public float computeScore(r candidate, r viewfinder) {
        // A non-positive candidate.b or candidate.c scores 0, so that candidate sorts last, and
        // the division by candidate.b below never divides by zero.
        if (candidate.b <= 0 || candidate.c <= 0) return 0f;
        // Penalise candidates that have to be scaled up to cover the viewfinder.
        r candidateViewFinder = candidate.b(viewfinder);
        float w = 1.0F * candidateViewFinder.b / candidate.b;
        // When w > 1, the score is (1/w)^1.1. For w = 2 that is about 0.466. Otherwise w itself is
        // used.
        float zoom_out_coefficient = w > 1.0f ? (float)Math.pow(1.0f / w, 1.1) : w;

        w = 1.0F * viewfinder.b / candidateViewFinder.b;
        float h = 1.0F * viewfinder.c / candidateViewFinder.c;
        float wh = h * w;
        // This is the inverse cube of the area ratio. For wh = 2 it is 0.125, and for wh = 0.8 it
        // is about 1.95.
        float match_coefficient = 1.0f / wh / wh / wh;

        return match_coefficient * zoom_out_coefficient;
    }

    @Override
    public Rect computeRect(r candidate, r viewfinder) {
        r fake = candidate.b(viewfinder);
        Log.i("j", "Preview: " + candidate + "; Scaled: " + fake + "; Want: " + viewfinder);
        // Halving the overshoot centres fake on the viewfinder. For fake.b 1200 and viewfinder.b
        // 1000 the rect spans -100 to 1100. Odd differences truncate toward zero.
        int xOff = (fake.b - viewfinder.b) / 2;
        int yOff = (fake.c - viewfinder.c) / 2;
        xOff = -xOff;
        yOff = -yOff;
        return new Rect(xOff, yOff, fake.b + xOff, fake.c + yOff);
    }
}
