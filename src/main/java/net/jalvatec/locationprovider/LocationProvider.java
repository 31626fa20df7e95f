/*
 * Relays location fixes from the device's LocationManager to a single listener.
 * initLocationProvider must run first: it fetches the manager that startLocationTracking and
 * stopLocationTracking use, and both would throw on a null manager. Tracking registers this object
 * for GPS and then network updates. Each fix passes unchanged through onLocationChanged to the
 * listener.
 */
package net.jalvatec.locationprovider;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * The default provider follows the device's LocationManager, asking the GPS and network providers
 * that the device has for updates and handing every fix to its listener. An app may subclass it
 * to feed locations from elsewhere.
 */
public class LocationProvider implements LocationListener {

	/**
	 * Receives each location the provider gets.
	 */
	public interface OnProvidedLocationChangedListener {
		void onProvidedLocationChanged(Location location);
	}

	/**
	 * Protected so that a subclass feeding its own locations can deliver them to the same
	 * listener.
	 */
	protected OnProvidedLocationChangedListener mListener;
	protected LocationManager mLocationManager;

	public LocationProvider(OnProvidedLocationChangedListener listener) {
		mListener = listener;
	}

	/**
	 * Returns a plain provider built on the listener. initLocationProvider must still be called
	 * before tracking starts.
	 */
	public static LocationProvider getDefaultLocationProvider(Activity activity, OnProvidedLocationChangedListener listener) {
		return new LocationProvider(listener);
	}

	public void initLocationProvider(Activity activity) {
		mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	public void startLocationTracking() {
		// Only providers the device lists are registered, so a device with neither one gets no
		// updates and no error.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (mLocationManager.getAllProviders().contains(provider)) {
				// A minimum time and distance of 0 ask for every update the provider produces.
				mLocationManager.requestLocationUpdates(provider, 0, 0, this);
			}
		}
	}

	public void stopLocationTracking() {
		// A single call removes this listener from every provider it was registered with.
		mLocationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Every fix is passed on without filtering. The listener given to the constructor must not
		// be null.
		mListener.onProvidedLocationChanged(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
