/*
 * Callback that receives the Location once one has been resolved.
 */
package net.jalvatec.argeo.interfaces;

import android.location.Location;

public interface OnLocationResolvedListener {
	public void onLocationResolved(Location location);
}
