/*
 * Passes the widget's depth on to the StereoLayout that wraps its view. After the base
 * positioning, a depth change flagged by the base class is applied to that parent layout on the UI
 * thread, but only once the view has a parent.
 */
package net.jalvatec.arrakis.argeo;

import android.app.Activity;
import android.view.View;

import net.jalvatec.argeo.ARWidget;
import net.jalvatec.arrakis.layout.StereoLayout;

public class ARStereoWidget extends ARWidget {
	public ARStereoWidget(View view) {
		super(view);
	}

	@Override
	public void setPosition(float x, float y, float pivotX, float pivotY, float rotation, final float distance, float distanceScaleAttenuation) {
		super.setPosition(x, y, pivotX, pivotY, rotation, distance, distanceScaleAttenuation);
		if (super.isDepthDirtyFlag() && getView().getParent() != null) {
			// Cleared before posting, so only a newly flagged change posts again.
			super.setDepthDirtyFlag(false); // Release the flag
			((Activity) getView().getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((StereoLayout) getView().getParent()).setDepth(distance);
				}
			});
		}
	}
}
