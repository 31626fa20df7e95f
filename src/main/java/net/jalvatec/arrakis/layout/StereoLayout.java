/*
 * Draws its children twice, side by side, as left and right eye images shifted horizontally in
 * opposite directions by a pixel translation that StereoCore derives from the depth. Touches on
 * either half are mapped back into child coordinates through two matrices built from the same
 * translation and the screen width. The parent must be a StereoGroup, which is told of each depth
 * change. A change made before attach is held and delivered in onAttachedToWindow.
 */
package net.jalvatec.arrakis.layout;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class StereoLayout extends FrameLayout implements Comparable<StereoLayout> {

	/**
	 * Scratch buffers reused on each touch: the original point and its left and right mapped
	 * copies.
	 */
	final float[] mViewTouchPoint = new float[]{0, 0};
	final float[] mLeftTouchPoint = new float[]{0, 0};
	final float[] mRightTouchPoint = new float[]{0, 0};

	final Matrix mLeftMatrix = new Matrix();
	final Matrix mRightMatrix = new Matrix();

	/**
	 * Horizontal shift in pixels for the current depth, which drives padding, drawing, touch
	 * mapping and sort order.
	 */
	int mDepthPixelsTranslation;
	boolean mAutoPadding;
	/**
	 * Full display width, or the view's own width in edit mode; null until onSizeChanged or
	 * setDepth sets it, and drawing and touch mapping read it.
	 */
	Integer mWidth;

	StereoGroup mStereoGroup;
	float mDepth;

	/**
	 * Set when the depth changes while no StereoGroup is known, so the group can be notified once
	 * attached.
	 */
	boolean mIsNotificationPending;

	public StereoLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		mDepthPixelsTranslation = 0;
		mAutoPadding = true;
		mIsNotificationPending = false;

		init(attrs);
	}

	public StereoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		mDepthPixelsTranslation = 0;
		mAutoPadding = true;
		mIsNotificationPending = false;

		init(attrs);
	}

	/**
	 * Without attributes init is not called, so depth stays 0 and autoPadding stays true.
	 */
	public StereoLayout(Context context) {
		super(context);

		mDepthPixelsTranslation = 0;
		mAutoPadding = true;
		mIsNotificationPending = false;
	}

	/**
	 * Walks up the parent chain recursively until it finds a StereoLayout; the view must have one
	 * as an ancestor.
	 */
	public static StereoLayout getParentStereoLayout(View v) {
		if (v.getParent() instanceof StereoLayout) {
			return (StereoLayout) v.getParent();
		} else {
			return getParentStereoLayout((View)v.getParent());
		}
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Horizontal padding of the absolute translation on both sides is reapplied only when the
		// bounds change.
		if (mAutoPadding && changed) {
			setPadding(Math.abs(mDepthPixelsTranslation), 0, Math.abs(mDepthPixelsTranslation), 0);
		}

		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onAttachedToWindow() {
		try {
			// A parent that is not a StereoGroup fails this cast, and the error is rethrown with a
			// clearer message but the original stack trace.
			mStereoGroup = (StereoGroup)getParent();
			if (mIsNotificationPending) {
				mStereoGroup.notifyDepthChange(this);
				mIsNotificationPending = false;
			}

		} catch (ClassCastException ex) {
			ClassCastException cce = new ClassCastException("StereoLayout parent view must be a StereoGroup");
			cce.setStackTrace(ex.getStackTrace());
			throw cce;
		}

		super.onAttachedToWindow();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Outside edit mode initWidth keeps the display width once set; the touch matrices depend
		// on the width and translation, so they are rebuilt here.
		if (isInEditMode()) {
			mWidth = w;
		} else {
			initWidth();
		}
		initTouchEventsMapping();

		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		mViewTouchPoint[0] = event.getX();
		mViewTouchPoint[1] = event.getY();

		boolean resultLeft = false;
		boolean resultRight = false;
		// The left half of the screen uses the left mapping, the rest the right. Example, width
		// 1280 and translation 10: x=300 maps to 2*(300+5)=610, x=900 maps to 2*(900-640-5)=510.
		if (event.getX() < mWidth /2) {
			mLeftMatrix.mapPoints(mLeftTouchPoint, mViewTouchPoint);
			event.setLocation(mLeftTouchPoint[0], mLeftTouchPoint[1]);
			resultLeft = super.dispatchTouchEvent(event);

		} else {
			mRightMatrix.mapPoints(mRightTouchPoint, mViewTouchPoint);
			event.setLocation(mRightTouchPoint[0], mRightTouchPoint[1]);
			resultRight = super.dispatchTouchEvent(event);
		}
		// The location is restored so code after this dispatch sees the original coordinates.
		event.setLocation(mViewTouchPoint[0], mViewTouchPoint[1]);

		return resultLeft || resultRight;
	}

	@Override
	public synchronized void dispatchDraw(Canvas canvas) {
		canvas.save();
		// A negative translation is kept at or above minus half the width, and the clamped value
		// is stored in the field.
		if (mDepthPixelsTranslation < 0) {
			mDepthPixelsTranslation = Math.max(mDepthPixelsTranslation, - mWidth /2);
		}

		// The first pass draws the left image shifted by minus the translation; the clip keeps x
		// between the absolute translation and width minus it, in the shifted coordinates.
		canvas.translate(-mDepthPixelsTranslation, 0);
		canvas.clipRect(
				Math.max(0, Math.abs(mDepthPixelsTranslation)),
				0,
				Math.min(this.getMeasuredWidth(), mWidth - Math.abs(mDepthPixelsTranslation)),
				this.getMeasuredHeight(),
				Region.Op.REPLACE);
		super.dispatchDraw(canvas);

		// Translations accumulate, so the right image lands at translation plus width from the
		// origin: width 1280 and translation 10 give -10, then +1300 for a net +1290.
		canvas.translate(2 * mDepthPixelsTranslation + mWidth, 0);
		canvas.clipRect(
				Math.max(0, Math.abs(mDepthPixelsTranslation)),
				0,
				Math.min(this.getMeasuredWidth(), mWidth - Math.abs(mDepthPixelsTranslation)),
				this.getMeasuredHeight(),
				Region.Op.REPLACE);
		super.dispatchDraw(canvas);

		canvas.restore();
	}

	@Override
	public int compareTo(StereoLayout another) {
		// Larger translations sort first; equal translations compare as 0.
		if (another.equals(this)) return 0;
		// inverse logic to the depth pixel translation
		return Integer.compare(another.getDepthPixelsTranslation(), this.getDepthPixelsTranslation());
	}

	void init(AttributeSet attrs) {
		// Both attributes come from the app's res-auto namespace; a missing depth means 0 and a
		// missing autoPadding means true.
		mDepth = attrs.getAttributeFloatValue("http://schemas.android.com/apk/res-auto", "depth", 0);
		mDepthPixelsTranslation = getDepthPixelsTranslationInternal(mDepth);
		mAutoPadding = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "autoPadding", true);
	}

	void initWidth() {
		// The display width is fetched only once; later calls keep the cached value.
		if (mWidth == null) {
			WindowManager wm = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE));
			Point size = new Point();
			wm.getDefaultDisplay().getSize(size);
			mWidth = size.x;
		}
	}

	void initTouchEventsMapping() {
		mLeftMatrix.reset();
		// Left mapping is x' = 2*(x + translation/2); the division is on ints, so an odd
		// translation loses half a pixel.
		mLeftMatrix.setTranslate(mDepthPixelsTranslation / 2, 0);
		mLeftMatrix.postScale(2, 1);

		mRightMatrix.reset();
		// The right half is first shifted back by half the width: x' = 2*(x - width/2 -
		// translation/2).
		mRightMatrix.setTranslate(-mWidth / 2 - mDepthPixelsTranslation / 2, 0);
		mRightMatrix.postScale(2, 1);
	}
	
	public float getDepth() {
		return mDepth;
	}
	
	public void setDepth(float depth) {
		// An unchanged depth is ignored, so repeated animation values do no work.
		if (mDepth != depth) {
			mDepth = depth;
			mDepthPixelsTranslation = getDepthPixelsTranslationInternal(depth);
			if (!isInEditMode()) { initWidth(); }
			initTouchEventsMapping();

			// With a known group, the group is notified and the view redrawn; otherwise
			// notification waits for attach.
			if (mStereoGroup != null) {
				mStereoGroup.notifyDepthChange(this);
				invalidate();
			} else {
				// defers the notification to the callback onAttachedToWindow
				mIsNotificationPending = true;
			}
		}
	}
	
	public int getDepthPixelsTranslation() {
		return mDepthPixelsTranslation;
	}
	
	private int getDepthPixelsTranslationInternal(float depth) {
		// Depth 0 gives no translation without calling StereoCore.
		if (depth == 0) {
			return 0;
		} else {
			return StereoCore.calculateDepthPixelsTranslation(depth);
		}
	}
	
	public boolean isAutoPadding() {
		return mAutoPadding;
	}
	
	public void setAutoPadding(boolean autoPadding) {
		mAutoPadding = autoPadding;
		// Applies padding at once, unlike onLayout, which updates it only when the bounds change.
		if (mAutoPadding) {
			setPadding(Math.abs(mDepthPixelsTranslation), 0, Math.abs(mDepthPixelsTranslation), 0);
		} else {
			setPadding(0, 0, 0, 0);
		}
	}

	public void animateDepth(Float toDepth) {
		animateDepth(null, toDepth, null, null);
	}

	public void animateDepth(Float toDepth, TimeInterpolator interpolator) {
		animateDepth(null, toDepth, interpolator, null);
	}

	public void animateDepth(Float toDepth, TimeInterpolator interpolator, Integer duration) {
		animateDepth(null, toDepth, interpolator, duration);
	}

	public void animateDepth(Float fromDepth, Float toDepth) {
		animateDepth(fromDepth, toDepth, null, null);
	}

	public void animateDepth(Float fromDepth, Float toDepth, TimeInterpolator interpolator) {
		animateDepth(fromDepth, toDepth, interpolator, null);
	}

	public void animateDepth(Float fromDepth, Float toDepth, TimeInterpolator interpolator, Integer duration) {
		// A null start uses the current depth; duration defaults to 500 ms, and each animated
		// value goes through setDepth.
		if (fromDepth == null) {
			fromDepth = mDepth;
		}

		ValueAnimator valueAnimator = ValueAnimator.ofFloat(fromDepth, toDepth);
		if (duration != null) {
			valueAnimator.setDuration(duration.intValue());
		} else {
			valueAnimator.setDuration(500);
		}

		if (interpolator != null) {
			valueAnimator.setInterpolator(interpolator);
		}

		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setDepth((Float) animation.getAnimatedValue());
			}
		});

		valueAnimator.start();
	}

	@Override
	public void invalidate() {
		// Recomputing here picks up StereoCore changes to pupil or lens distance on the next draw.
		mDepthPixelsTranslation = getDepthPixelsTranslationInternal(mDepth);
		super.invalidate();
	}
}
