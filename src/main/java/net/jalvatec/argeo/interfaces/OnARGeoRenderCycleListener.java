/*
 * Callback that is handed the ARGeoFragment on a render cycle.
 */
package net.jalvatec.argeo.interfaces;

import net.jalvatec.argeo.ARGeoFragment;

public interface OnARGeoRenderCycleListener {
	public void onARGeoRenderCycle(ARGeoFragment fragment);
}
