package net.jalvatec.argeo;

import rajawali.math.vector.Vector3;

/**
 * Holds a position relative to the viewer in both Cartesian and spherical form and keeps the two
 * in step. Every setter writes one form and then rebuilds the other through setSphericalInternal
 * or setCartesianInternal. The vector getters return the live internal vectors, so writing to them
 * directly updates only that form.
 */
public class LocationRelative {

    // Cartesian X-right, Y-up, Z-back
    private Vector3 mCartesianCoordinates=new Vector3();
    // Spherical r – radius, t – inclination (N to S), p – azimuth (E to W)
    private Vector3 mSphericalCoordinates=new Vector3();

    /**
     * Both forms start at zero.
     */
    public LocationRelative() {
    }

    /**
     * The three values are read as Cartesian x, y, z.
     */
    public LocationRelative(double x, double y, double z) {
        this(x, y, z, false);
    }

    // if boolean isSpherical==false, then first three parameters are cartesian, otherwise they are spherical coordinates
    public LocationRelative(double component1, double component2, double component3, boolean isSpherical) {
        if (isSpherical) {
            setSphericalCoordinates(component1, component2, component3);
        } else {
            setCartesianCoordinates(component1, component2, component3);
        }

    }

    /**
     * The spherical form is rebuilt from the new x, y, z.
     */
    public void setCartesianCoordinates(double x, double y, double z) {
        mCartesianCoordinates.setAll(x, y, z);
        setSphericalInternal(x, y, z);
    }

    public void setSphericalCoordinates(double radius, double inclination, double azimuth) {
        mSphericalCoordinates.setAll(radius, inclination, azimuth);
        setCartesianInternal(radius, inclination, azimuth);
    }

    // Cartesian
    public Vector3 getCartesianCoordinates() {
        return mCartesianCoordinates;
    }

    public void setCartesianCoordinates(Vector3 vector) {
        // The components are copied, so later changes to the argument do not reach this object.
        mCartesianCoordinates.setAll(vector);
        setSphericalInternal(vector.x, vector.y, vector.z);
    }

    // Spherical
    public Vector3 getSphericalCoordinates() {
        // Changing this vector in place leaves the Cartesian form stale.
        return mSphericalCoordinates;
    }

    public void setSphericalCoordinates(Vector3 vector) {
        mSphericalCoordinates.setAll(vector.x, vector.y, vector.z);
        setCartesianInternal(vector.x, vector.y, vector.z);
    }

    // Cartesian
    public double getX() {
        return mCartesianCoordinates.x;
    }

    /**
     * Only x changes; the spherical form is rebuilt from all three current components.
     */
    public void setX(double x) {
        mCartesianCoordinates.x = x;
        setSphericalInternal(x, mCartesianCoordinates.y, mCartesianCoordinates.z);
    }

    public double getY() {
        return mCartesianCoordinates.y;
    }

    public void setY(double y) {
        mCartesianCoordinates.y = y;
        setSphericalInternal(mCartesianCoordinates.x, y, mCartesianCoordinates.z);
    }

    public double getZ() {
        return mCartesianCoordinates.z;
    }

    public void setZ(double z) {
        mCartesianCoordinates.z = z;
        setSphericalInternal(mCartesianCoordinates.x, mCartesianCoordinates.y, z);
    }

    // Spherical
    public double getRadius() {
        return mSphericalCoordinates.x;
    }

    /**
     * Keeps inclination and azimuth and rebuilds the Cartesian form, so a point keeps its
     * direction and moves along it.
     */
    public void setRadius(double radius) {
        mSphericalCoordinates.x=radius;
        setCartesianInternal(radius, mSphericalCoordinates.y, mSphericalCoordinates.z);
    }

    public double getInclination() {
        return mSphericalCoordinates.y;
    }

    /**
     * Keeps radius and azimuth and rebuilds the Cartesian form.
     */
    public void setInclination(double inclination) {
        mSphericalCoordinates.y=inclination;
        setCartesianInternal(mSphericalCoordinates.x, inclination, mSphericalCoordinates.z);
    }

    public double getAzimith() {
        return mSphericalCoordinates.z;
    }

    /**
     * Keeps radius and inclination and rebuilds the Cartesian form.
     */
    public void setAzimith(double azimith) {
        mSphericalCoordinates.z=azimith;
        setCartesianInternal(mSphericalCoordinates.x, mSphericalCoordinates.y, azimith);
    }

    // internal methods
    void setSphericalInternal(double x, double y, double z) { // Spherical r – radius, t – inclination, p – azimuth
        // Example: (0, 0, -1) gives radius 1, inclination acos(0) = π/2, azimuth atan2(0, 1) = 0.
        // atan2 keeps the quadrant, so points behind (z > 0) convert back to themselves.
        mSphericalCoordinates.setAll(Math.sqrt(z*z+x*x+y*y), Math.acos(y/Math.sqrt(z*z+x*x+y*y)), Math.atan2(x, -z));

    }

    /**
     * Example: radius 1, inclination π/2 and azimuth 0 give (0, 0, -1), straight ahead; azimuth
     * π/2 instead gives (1, 0, 0), to the right. This undoes setSphericalInternal.
     */
    void setCartesianInternal(double radius, double inclination, double azimith) { // Spherical r – radius, t – inclination, p – azimuth
        mCartesianCoordinates.setAll(radius*Math.sin(inclination)*Math.sin(azimith), radius*Math.cos(inclination), -(radius*Math.sin(inclination)*Math.cos(azimith)));

    }


}
