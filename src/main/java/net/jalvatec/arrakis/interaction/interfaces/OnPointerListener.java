/*
 * Four pointer callbacks (on, hover, out, click), each given the source view and returning a
 * boolean.
 */
package net.jalvatec.arrakis.interaction.interfaces;

import android.view.View;

public interface OnPointerListener {
	
	boolean onPointerOn(View viewSource);

	boolean onPointerHover(View viewSource);

	boolean onPointerOut(View viewSource);

	boolean onPointerClick(View viewSource);
}
