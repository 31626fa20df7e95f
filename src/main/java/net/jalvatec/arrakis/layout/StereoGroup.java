/*
 * Holds the stereo widgets' layouts in one full-size frame, draws them squeezed to half width, and
 * keeps the nearest one drawn on top. A StereoLayout whose depth changes calls notifyDepthChange.
 * The group then sorts all its StereoLayout children and raises each in turn. Any other children
 * end up below them.
 */
package net.jalvatec.arrakis.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The parent of {@link StereoLayout}s, drawn at half width. With z-order handling on, a depth
 * change re-orders its StereoLayout children so that the nearest one (most negative translation)
 * is drawn last, in front.
 */
public class StereoGroup extends FrameLayout {

	/**
	 * Defaults to true. When false, notifyDepthChange returns at once and child order is left as
	 * it was added.
	 */
	private boolean mHandleZOrder = true;

	public StereoGroup(Context context) {
		super(context);
	}

	public StereoGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Squeezes the drawing to half width from the left edge, so that the two copies each
	 * StereoLayout draws land one in each half, where its touch mapping reads them. Layout and
	 * touch dispatch stay at full scale.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The save and restore pair keeps the half-width scale from reaching whatever the canvas
		// draws after this group.
		canvas.save();
		canvas.scale(0.5f, 1);
		super.dispatchDraw(canvas);
		canvas.restore();
	}

	public void setHandleZOrder(boolean handleZOrder) {
		mHandleZOrder = handleZOrder;
	}

	public void notifyDepthChange(StereoLayout stereoLayout) {
		if (!mHandleZOrder) return;
		// Copies the layouts into their own list first, because bringToFront changes child indexes
		// and would upset a loop over getChildAt.
		List<StereoLayout> layouts = new ArrayList<StereoLayout>();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof StereoLayout) layouts.add((StereoLayout) child);
		}
		// compareTo puts the larger translations first, so the nearest layout is raised last.
		Collections.sort(layouts);
		// bringToFront moves a child to the end of the draw order, so the last one raised is drawn
		// over all the others.
		for (StereoLayout layout : layouts) layout.bringToFront();
	}
}
