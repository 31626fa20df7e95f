package net.jalvatec.argeo;

import android.location.Location;

import rajawali.math.Matrix4;
import rajawali.math.Quaternion;

/**
 * The internal data of this library.
 * 
 * @see ARGeoFragment
 * 
 * */
public class ARGeoData {
	
	/** Calculation purpose constants */
	public static final double METERS_IN_ONE_EARTH_DEGREE_APPROXIMATION = 111120; 
	/** Location supposed to be invalid or uninitialized */
	public final Location emptyLocation = new Location(""); 
	/** The device current location */
	public Location currentLocation = emptyLocation; 
	/** Entities farther than this distance are drawn scaled down to this distance */
	public float maxScalingDistance = 50f;
	/** The flag indicating that device location has been received at least once */
	public boolean locationFirstResolved = false; 
	/** Device orientation information */
	public boolean isDeviceDefaultOrientationPortrait = false;
	/** Camera usage enabled. When off, only sensors and location data collection are active */
	public boolean cameraEnable = true;
	/** Data for testing purpose */
	public Location mockLocation;
	public boolean handleAltitude = true;
	
	// Internal state
	public boolean locationDirtyFlag = false;
	public boolean initialized = false;
	/**
	 * Holds x, y, width and height in the order gluProject expects. AREntity reads index 3 as the
	 * height when flipping the widget y.
	 */
	public int[] viewport = new int[4];
	public Matrix4 rotationMatrix = new Matrix4();
	public Quaternion rotationQuaternion = new Quaternion();
	/**
	 * AREntity reads index 2 in radians to rotate widgets.
	 */
	public float[] orientationVector = new float[3];
	/**
	 * Both matrices feed gluProject when entities are projected to the screen.
	 */
	public Matrix4 viewMatrix = new Matrix4();
	public Matrix4 projectionMatrix = new Matrix4(); 
}
