package net.jalvatec.arrakis.layout;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

public class StereoToast extends Toast {

	public StereoToast(Context context) {
		super(context);
	}

	/**
	 * Make a standard stereo toast that just contains a text view.
	 *
	 * @param context  The context to use.  Usually your {@link android.app.Application}
	 *                 or {@link android.app.Activity} object.
	 * @param resId    The resource id of the string resource to use.  Can be formatted text.
	 * @param duration How long to display the message.  Either {@link #LENGTH_SHORT} or
	 *                 {@link #LENGTH_LONG}
	 *
	 * @throws Resources.NotFoundException if the resource can't be found.
	 */
	public static Toast makeText(Context context, int resId, int duration)
			throws Resources.NotFoundException {
		return makeText(context, context.getResources().getText(resId), duration);
	}

	/**
	 * Make a standard stereo toast at any depth that just contains a text view.
	 *
	 * @param context  The context to use.  Usually your {@link android.app.Application}
	 *                 or {@link android.app.Activity} object.
	 * @param resId    The resource id of the string resource to use.  Can be formatted text.
	 * @param duration How long to display the message.  Either {@link #LENGTH_SHORT} or
	 *                 {@link #LENGTH_LONG}
	 * @param depth    The depth of the toast
	 *
	 * @throws Resources.NotFoundException if the resource can't be found.
	 */
	public static Toast makeText(Context context, int resId, int duration, float depth)
			throws Resources.NotFoundException {
		return makeText(context, context.getResources().getText(resId), duration, depth);
	}

	/**
	 * Make a standard stereo toast that just contains a text view.
	 *
	 * @param context  The context to use.  Usually your {@link android.app.Application}
	 *                 or {@link android.app.Activity} object.
	 * @param text     The text to show.  Can be formatted text.
	 * @param duration How long to display the message.  Either {@link #LENGTH_SHORT} or
	 *                 {@link #LENGTH_LONG}
	 *
	 */
	public static Toast makeText(Context context, CharSequence text, int duration) {
		// The default depth of 3 gives a translation of −29 px with the default StereoCore
		// settings.
		return makeText(context, text, duration, 3);
	}

	/**
	 * Make a standard stereo toast at any depth that just contains a text view.
	 *
	 * @param context  The context to use.  Usually your {@link android.app.Application}
	 *                 or {@link android.app.Activity} object.
	 * @param text     The text to show.  Can be formatted text.
	 * @param duration How long to display the message.  Either {@link #LENGTH_SHORT} or
	 *                 {@link #LENGTH_LONG}
	 * @param depth    The depth of the toast
	 *
	 */
	public static Toast makeText(Context context, CharSequence text, int duration, float depth) {
		// Builds StereoGroup → StereoLayout → TextView; the result is a plain Toast carrying that
		// view, not a StereoToast.
		Toast result = new Toast(context);

		StereoGroup stereoGroup = new StereoGroup(context);
		stereoGroup.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT,
				Gravity.CENTER)
		);

		StereoLayout stereoLayout = new StereoLayout(context);
		stereoLayout.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT,
				Gravity.CENTER)
		);
		// The layout is not attached yet, so the depth change is reported to the group once the
		// toast view attaches.
		stereoLayout.setDepth(depth);

		TextView textView = new TextView(context);
		textView.setTextAppearance(context, android.R.style.TextAppearance_Large);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
		);
		// Keeps the text 65 px above the bottom edge.
		lp.setMargins(0, 0, 0, 65);
		textView.setLayoutParams(lp);
		textView.setBackgroundResource(android.R.drawable.toast_frame);
		textView.setShadowLayer(5.5f, -2, 2, 0xBB000000);
		textView.setText(text);
		stereoLayout.addView(textView);
		stereoGroup.addView(stereoLayout);
		result.setView(stereoGroup);

		result.setDuration(duration);
		// Gravity.FILL stretches the toast window over the screen, giving the group and layout the
		// full width for both copies.
		result.setGravity(Gravity.FILL, 0, 0);

		return result;
	}
}
