/*
 * Callback that is handed the ARGeoFragment when it reports being initialized.
 */
package net.jalvatec.argeo.interfaces;

import net.jalvatec.argeo.ARGeoFragment;

public interface OnARGeoInitializedListener {
	public void onARGeoInitialized(ARGeoFragment fragment);
}
