/*
 * Holds an android.location.Location and reports its coordinates and its offsets from another
 * location. Latitude and longitude offsets are in degrees, and the altitude offset is in the
 * Location's altitude units.
 */
package net.jalvatec.argeo;

import android.location.Location;

public class LocationAbsolute {

    /**
     * Starts at latitude, longitude and altitude 0 until setLocation replaces it.
     */
    private Location mLocation=new Location("");

    public LocationAbsolute() {
    }

    public double getLatitude() {
        return mLocation.getLatitude();
    }

    public double getLongitude() {
        return mLocation.getLongitude();
    }

    public double getAltitude() {
        return mLocation.getAltitude();
    }

    /**
     * Example: 40.5 minus 40.0 gives 0.5; positive means this point is north of the given one.
     */
    public double getRelativeLatitude(Location location) {
        return getLatitude() - location.getLatitude();
    }

    public double getRelativeLongitude(Location location) {
        return getLongitude() - location.getLongitude();
    }

    public double getRelativeAltitude(Location location) {
        return getAltitude() - location.getAltitude();
    }

    /**
     * Returns the held instance, so changes the caller makes to it also change this object.
     */
    public Location getLocation() {
        mLocation.setLatitude(getLatitude());
        mLocation.setLongitude(getLongitude());
        mLocation.setAltitude(getAltitude());

        return mLocation;
    }

    /**
     * Stores the reference itself, so later changes to the caller's Location show through here.
     */
    public void setLocation(Location location) {
        mLocation=location;
    }

}
