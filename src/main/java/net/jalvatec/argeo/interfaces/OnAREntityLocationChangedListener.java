/*
 * Callback that receives an AREntity whose location has changed.
 */
package net.jalvatec.argeo.interfaces;

import net.jalvatec.argeo.AREntity;

public interface OnAREntityLocationChangedListener {
	public void onAREntityLocationChanged(AREntity arEntity);
}
