/*
 * Callback that receives an android Location when the position changes.
 */
package net.jalvatec.argeo.interfaces;

import android.location.Location;

public interface OnLocationChangedListener {
	public void onLocationChanged(Location location);
}
