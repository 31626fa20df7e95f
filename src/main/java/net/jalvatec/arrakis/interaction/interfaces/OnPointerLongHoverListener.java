/*
 * Single callback for a long pointer hover on a view, returning a boolean.
 */
package net.jalvatec.arrakis.interaction.interfaces;

import android.view.View;

public interface OnPointerLongHoverListener {
	
	boolean onPointerLongHover(View viewSource);
}
