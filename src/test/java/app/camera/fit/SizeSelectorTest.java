/*
 * Tests the two preview size strategies against a square 1000x1000 viewfinder. Each test checks
 * the chosen size, the scores for invalid, exact and worked cases, and the rectangle a preview is
 * drawn into.
 */
package app.camera.fit;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SizeSelectorTest {
    static final Size VIEWFINDER = new Size(1000, 1000);

    static List<Size> candidates(Size... sizes) {
        // A new ArrayList is returned because chooseBest reorders the list it is given.
        return new ArrayList<>(Arrays.asList(sizes));
    }

    @Test
    public void cropPicksTheSizeNeedingLeastCropAndZoomAndScoresAsCommented() {
        CropStrategy crop = new CropStrategy();
        List<Size> sizes = candidates(new Size(0, 1000), new Size(2000, 1000), new Size(1200, 1000),
                new Size(1000, 1000), new Size(500, 500));
        assertEquals(new Size(1000, 1000), crop.chooseBest(sizes, VIEWFINDER));
        // The zero-width candidate, first in the input, ends up last after chooseBest.
        assertEquals(new Size(0, 1000), sizes.get(sizes.size() - 1));

        // A size with a negative side scores 0.
        assertEquals(0f, crop.computeScore(new Size(1000, -1), VIEWFINDER), 0f);
        // Scaled up twice (w = 2): (1/2)^1.1; cropped to half the area (wh = 2): 1/8.
        assertEquals(0.466f, crop.computeScore(new Size(500, 500), VIEWFINDER), 0.001f);
        assertEquals(0.125f, crop.computeScore(new Size(2000, 1000), VIEWFINDER), 0.001f);
        // A 600x500 preview scales to 1200x1000 and is centred: -100 to 1100.
        assertEquals(new Rect(-100, 0, 1100, 1000), crop.computeRect(new Size(600, 500), VIEWFINDER));
        // A 1000x1300 preview already matches the width, so it keeps scale 1 and its 300 extra
        // rows are split evenly: -150 to 1150.
        assertEquals(new Rect(0, -150, 1000, 1150), crop.computeRect(new Size(1000, 1300), VIEWFINDER));
    }

    @Test
    public void stretchPicksTheSizeClosestInScaleAndAspectAndScoresAsCommented() {
        StretchStrategy stretch = new StretchStrategy();
        // The 800x800 size has the viewfinder's aspect; it wins over the larger 2000x2000, the
        // wider 1200x1000 and the invalid -1x800.
        assertEquals(new Size(800, 800), stretch.chooseBest(candidates(new Size(1200, 1000), new Size(2000, 2000),
                new Size(800, 800), new Size(-1, 800)), VIEWFINDER));

        // A zero size scores 0, while an exact match scores the maximum of 1.
        assertEquals(0f, stretch.computeScore(new Size(0, 0), VIEWFINDER), 0f);
        assertEquals(1f, stretch.computeScore(VIEWFINDER, VIEWFINDER), 0.001f);
        // Twice as wide: scale 0.5, aspect 2 cubed 1/8; 1.2 as wide: 1/1.2 and 0.579.
        assertEquals(0.0625f, stretch.computeScore(new Size(2000, 1000), VIEWFINDER), 0.001f);
        assertEquals(0.579f / 1.2f, stretch.computeScore(new Size(1200, 1000), VIEWFINDER), 0.001f);
        // Stretching ignores aspect, so even a 640x480 preview fills the whole viewfinder.
        assertEquals(new Rect(0, 0, 1000, 1000), stretch.computeRect(new Size(640, 480), VIEWFINDER));
    }
}
