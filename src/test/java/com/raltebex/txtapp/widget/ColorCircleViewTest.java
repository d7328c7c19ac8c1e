/*
 * Checks that layout sets the circle's centre to half the view's width and height and its radius
 * to the smaller half. A 200 by 120 layout gives a centre of (100, 60) and a radius of 60. A 91 by
 * 300 layout gives 45 for both, so the halves round down and do not depend on the parent offset of
 * 10.
 */
package com.raltebex.txtapp.widget;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColorCircleViewTest {
    @Test
    public void radiusIsTheSmallerHalfAroundTheCentre() {
        ColorCircleView circle = new ColorCircleView(RuntimeEnvironment.getApplication());
        circle.layout(0, 0, 200, 120);
        assertEquals(100f, circle.centerX, 0f);
        assertEquals(60f, circle.centerY, 0f);
        assertEquals(60f, circle.radius, 0f);
        circle.layout(10, 10, 101, 310);
        assertEquals(45f, circle.centerX, 0f);
        assertEquals(45f, circle.radius, 0f);
    }
}
