package net.jalvatec.arrakis.interaction;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.jalvatec.arrakis.interaction.interfaces.Hoverable;
import net.jalvatec.arrakis.layout.StereoLayout;

/**
 * Extends the basic hoverable layout - the compare function will count depth
 */
public class HoverableStereoLayout extends HoverableLayout {
	public HoverableStereoLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public HoverableStereoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HoverableStereoLayout(Context context) {
		super(context);
	}

	/**
	 * Check the depth values of the stereo layouts and determine which
	 * hoverable object is closer
	 */
	@Override
	public int compareTo(Hoverable another) {
		try {
			if (another.equals(this)) {
				return 0;
			}
			// The view whose parent stereo layout has the smaller depth translation (the nearer
			// one) sorts first. Equal translations compare equal.
			return Integer.compare(StereoLayout.getParentStereoLayout(this)
					.getDepthPixelsTranslation(), StereoLayout
					.getParentStereoLayout((View) another).getDepthPixelsTranslation());
		} catch (NullPointerException e) {
		}
		// Reached when any lookup throws NullPointerException, for example when a view has no
		// parent stereo layout. Such pairs compare equal.
		return 0;
	}
}
