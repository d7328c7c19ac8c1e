/*
 * Fills a drawable's area with a repeating two-colour checkerboard. The constructor draws one tile
 * of four 25-pixel cells into a bitmap and sets it on paint as a repeating BitmapShader. draw then
 * floods the canvas with that paint. The cell size and colours are used only during construction,
 * so changing those fields later has no effect; alpha and colour filter go to the same paint.
 */
package color.selector;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class CheckerboardDrawable extends Drawable {
    public int cellSize;
    public int darkColor;
    public int lightColor;
    public Paint paint;

    public CheckerboardDrawable() {
        this.paint = new Paint(1);
        this.cellSize = 25;
        this.lightColor = -1;
        this.darkColor = -3421237;
        // 2x2 cell tile, repeated by the shader
        Bitmap bitmap = Bitmap.createBitmap(this.cellSize * 2, this.cellSize * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Rect rect = new Rect(0, 0, this.cellSize, this.cellSize);
        Paint cellPaint = new Paint(1);
        cellPaint.setStyle(Paint.Style.FILL);
        cellPaint.setColor(this.lightColor);
        // Trace: light cells at (0,0) and, after offset (25,25), at (25,25); dark cells at (0,25)
        // after (-25,0) and at (25,0) after (25,-25), giving the diagonal pattern.
        rect.offset(0, 0);
        canvas.drawRect(rect, cellPaint);
        rect.offset(this.cellSize, this.cellSize);
        canvas.drawRect(rect, cellPaint);
        cellPaint.setColor(this.darkColor);
        rect.offset(-this.cellSize, 0);
        canvas.drawRect(rect, cellPaint);
        rect.offset(this.cellSize, -this.cellSize);
        canvas.drawRect(rect, cellPaint);
        this.paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    }

    @Override
    public void draw(Canvas canvas) {
        // drawPaint ignores getBounds() and covers the canvas's whole clip, with the tile anchored
        // at the canvas origin.
        canvas.drawPaint(this.paint);
    }

    @Override
    public int getOpacity() {
        // -1 is PixelFormat.OPAQUE.
        return -1;
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
    }


}
