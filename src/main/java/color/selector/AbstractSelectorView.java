/*
 * Provides the base for a horizontal selector bar tied to a ColorPickerView. It paints a filled
 * and stroked rectangle and slides a selector ImageView along it, turning the image's x into a
 * selectorPosition fraction. Subclasses supply attribute parsing, the fill paint, the colour for
 * the current position and post-layout setup. The constructors set defaults, call initAttributes
 * and then initView, which registers a one-time layout listener that calls onLayoutComplete.
 * Touches and setSelectedX report getSelectorColor() to colorPickerView, so it must be assigned
 * before they run.
 */
package color.selector;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.skydoves.colorpickerview.ActionMode;

import com.skydoves.colorpickerview.ColorPickerView;

public abstract class AbstractSelectorView extends FrameLayout {

	public int color;
	public int strokeColor;
	public int strokeWidth;
	public int selectedX;
	/**
	 * Fraction of the track; each setter here caps it at 1.0 from above.
	 */
	public float selectorPosition;
	public Drawable selectorDrawable;
	public ImageView selectorImage;
	public ColorPickerView colorPickerView;
	public Paint fillPaint;
	public Paint strokePaint;
	public String preferenceName;

	@TargetApi(21)
	public AbstractSelectorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		this.selectorPosition = 1.0F;
		this.selectedX = 0;
		this.strokeWidth = 2;
		this.strokeColor = -16777216;
		this.color = -1;
		// initAttributes runs before initView, so any fields it assigns are seen when the paints
		// and image are built; subclass field initializers have not yet run at this point.
		this.initAttributes(attrs);
		this.initView();
	}

	public AbstractSelectorView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.selectorPosition = 1.0F;
		this.selectedX = 0;
		this.strokeWidth = 2;
		this.strokeColor = -16777216;
		this.color = -1;
		this.initAttributes(attrs);
		this.initView();
	}

	public AbstractSelectorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.selectorPosition = 1.0F;
		this.selectedX = 0;
		this.strokeWidth = 2;
		this.strokeColor = -16777216;
		this.color = -1;
		this.initAttributes(attrs);
		this.initView();
	}

	public AbstractSelectorView(Context context) {
		super(context);
		this.selectorPosition = 1.0F;
		this.selectedX = 0;
		this.strokeWidth = 2;
		this.strokeColor = -16777216;
		this.color = -1;
		// Without attrs, initAttributes is skipped, so selectorDrawable stays null and no selector
		// image is added.
		this.initView();
	}

	public final void initView() {
		this.fillPaint = new Paint(1);
		this.strokePaint = new Paint(1);
		this.strokePaint.setStyle(Paint.Style.STROKE);
		this.strokePaint.setStrokeWidth((float)this.strokeWidth);
		this.strokePaint.setColor(this.strokeColor);
		// Giving the ViewGroup a background also stops it from skipping onDraw, where the bar is
		// painted.
		this.setBackgroundColor(-1);
		this.selectorImage = new ImageView(this.getContext());
		if (this.selectorDrawable != null) {
			this.selectorImage.setImageDrawable(this.selectorDrawable);
			// WRAP_CONTENT size and CENTER_VERTICAL gravity; the horizontal place is set later
			// through setX.
			LayoutParams params = new LayoutParams(-2, -2);
			params.gravity = 16;
			this.addView(this.selectorImage, params);
		}

		// onLayoutComplete is deferred until sizes are measured, because the position maths divide
		// by getMeasuredWidth(), which is 0 before layout.
		this.getViewTreeObserver().addOnGlobalLayoutListener(new OneShotLayoutListener(this));
	}

	public abstract void initAttributes(AttributeSet attrs);

	public abstract int getSelectorColor();

	public abstract void onLayoutComplete();

	public abstract void applyPaint(Paint paint);

	public int getColor() {
		return this.color;
	}

	public void setPreferenceName(String preferenceName) {
		this.preferenceName = preferenceName;
	}

	public String getPreferenceName() {
		return this.preferenceName;
	}

	public int getSelectedX() {
		return this.selectedX;
	}

	public float getSelectorPosition() {
		return this.selectorPosition;
	}

	public void setSelectedX(int x) {
		// Example: view width 300, image width 20, x 160 gives (160-20)/(300-20-20) = 140/260,
		// about 0.54; the image is then centred on x (left edge 150) and kept within 0 to 280.
		this.selectorPosition = (float)(x - this.selectorImage.getMeasuredWidth()) / (float)(this.getMeasuredWidth() - this.selectorImage.getMeasuredWidth() - this.selectorImage.getMeasuredWidth());
		if (this.selectorPosition > 1.0F) {
			this.selectorPosition = 1.0F;
		}

		this.selectorImage.setX((float)(x - this.selectorImage.getMeasuredWidth() / 2));
		this.selectedX = x;
		int maxX = this.getMeasuredWidth() - this.selectorImage.getMeasuredWidth();
		if (this.selectorImage.getX() >= (float)maxX) {
			this.selectorImage.setX((float)maxX);
		}

		if (this.selectorImage.getX() <= 0.0F) {
			this.selectorImage.setX(0.0F);
		}

		// Passes false here, where touch input passes true.
		this.colorPickerView.fireColorListener(this.getSelectorColor(), false);
	}

	public void setSelectorPosition(float position) {
		if (position > 1.0F) {
			this.selectorPosition = 1.0F;
		} else {
			this.selectorPosition = position;
		}

		// Example: width 300, image 20, stroke 2, position 0.5 gives 150-10-1 = 139; the integer
		// halves round down for odd sizes, and selectedX takes this left-edge value.
		float x = (float)this.getMeasuredWidth() * position - (float)(this.selectorImage.getMeasuredWidth() / 2) - (float)(this.strokeWidth / 2);
		this.selectedX = (int)x;
		this.selectorImage.setX(x);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = (float)this.getMeasuredWidth();
		float height = (float)this.getMeasuredHeight();
		// The fill goes first so the outline is drawn over it; fillPaint's look comes from the
		// subclass's applyPaint.
		canvas.drawRect(0.0F, 0.0F, width, height, this.fillPaint);
		canvas.drawRect(0.0F, 0.0F, width, height, this.strokePaint);
	}

	@Override
	@SuppressLint({"ClickableViewAccessibility"})
	public boolean onTouchEvent(MotionEvent event) {
		if (this.colorPickerView == null) {
			return false;
		} else {
			// Codes 0, 1 and 2 are ACTION_DOWN, ACTION_UP and ACTION_MOVE; each moves the selector
			// and consumes the event, while any other action clears the pressed state and is not
			// consumed.
			switch(event.getActionMasked()) {
				case 0:
				case 1:
				case 2:
					this.selectorImage.setPressed(true);
					this.onTouchPosition(event);
					return true;
				default:
					this.selectorImage.setPressed(false);
					return false;
			}
		}
	}

	public final void onTouchPosition(MotionEvent event) {
		float x = event.getX();
		float minX = (float)this.selectorImage.getMeasuredWidth();
		// One image width is kept free at each end: with width 300 and image 20 the track is 20 to
		// 280, so a touch at 10 counts as position 0.
		float maxX = (float)(this.getMeasuredWidth() - this.selectorImage.getMeasuredWidth());
		// clamp the touch position to the track
		if (x < minX) {
			x = minX;
		}
		if (x > maxX) {
			x = maxX;
		}

		this.selectorPosition = (x - minX) / (maxX - minX);
		if (this.selectorPosition > 1.0F) {
			this.selectorPosition = 1.0F;
		}

		// selectedX and the image follow the raw touch x, not the clamped x; the image is pulled
		// back into 0 to maxSelectorX at the end.
		this.selectedX = (new Point((int)event.getX(), (int)event.getY())).x;
		this.selectorImage.setX((float)(this.selectedX - this.selectorImage.getMeasuredWidth() / 2));
		// In ActionMode.LAST the listener fires only when the finger lifts (action 1); in other
		// modes it fires on every handled event.
		if (this.colorPickerView.getActionMode() != ActionMode.LAST || event.getAction() == 1) {
			this.colorPickerView.fireColorListener(this.getSelectorColor(), true);
		}

		if (this.colorPickerView.getFlagView() != null) {
			this.colorPickerView.getFlagView().receiveOnTouchEvent(event);
		}

		int maxSelectorX = this.getMeasuredWidth() - this.selectorImage.getMeasuredWidth();
		if (this.selectorImage.getX() >= (float)maxSelectorX) {
			this.selectorImage.setX((float)maxSelectorX);
		}

		if (this.selectorImage.getX() <= 0.0F) {
			this.selectorImage.setX(0.0F);
		}

	}

	public void updateColor() {
		// The picker's pure colour is stored before applyPaint so the subclass can read it when
		// setting the fill; invalidate then triggers onDraw.
		this.color = this.colorPickerView.getPureColor();
		this.applyPaint(this.fillPaint);
		this.invalidate();
	}
}
