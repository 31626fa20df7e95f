/*
 * Stands in for the device in Robolectric tests. It owns an activity with its shadowed sensor and
 * location managers, and registers fake sensors of the given types. Its calls attach fragments,
 * run the main looper for a span of time, send sensor readings and dispatch touches. Each call
 * that changes state then runs frames, so listeners and render cycles have reacted before a test
 * asserts. The static at and place build locations offset in metres from (40, -3).
 */
package net.jalvatec.argeo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * The host's part that a device does: an activity, its sensors and locations, frames and touches.
 */
public class ArHost {

	/** Rotation vectors of a device held upright in landscape, its camera facing north, east or south. */
	public static final float[] NORTH = { 0.5f, -0.5f, 0.5f }, EAST = { 0, -0.70710677f, 0 }, SOUTH = { -0.5f, -0.5f, -0.5f };
	/** Accelerometer and magnetometer readings of that pose facing east. */
	public static final float[] EAST_GRAVITY = { 9.81f, 0, 0 }, EAST_FIELD = { -40, 20, 0 };

	public final Activity activity;
	public final SensorManager sensorManager;
	public final LocationManager locationManager;

	/** The device of this activity, with these sensor types. */
	public ArHost(Activity activity, int... sensorTypes) {
		this.activity = activity;
		sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Only the listed types exist, so getDefaultSensor returns null for any other type and the
		// fragment sees no such sensor.
		for (int type : sensorTypes) shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
	}

	/** A device with these sensor types, running a plain activity. */
	public ArHost(int... sensorTypes) {
		// setup takes the plain activity through create, start, resume and visible.
		this(Robolectric.buildActivity(Activity.class).setup().get(), sensorTypes);
	}

	/** A device with a rotation-vector sensor. */
	public ArHost() {
		this(Sensor.TYPE_ROTATION_VECTOR);
	}

	/** Adds a gated fragment, expects the gate, then does the rest of the host's part by hand. */
	public <T extends ARGeoFragment> T behindGate(T fragment) {
		// The commit is expected to throw ExceptionInInitializerError. Reaching fail means the
		// gate did not fire.
		try {
			activity.getFragmentManager().beginTransaction().add(fragment, "ar").commitNow();
			fail("the gate let a plain application through");
		} catch (ExceptionInInitializerError expected) {
		}
		// After the throw, the host does by hand what a normal attach would: shows the root view,
		// starts and resumes the fragment, and runs frames.
		activity.setContentView(fragment.getRootView());
		fragment.onStart();
		fragment.onResume();
		frames(100);
		return fragment;
	}

	/** Adds a fragment into the activity's content. */
	public <T extends Fragment> T add(T fragment) {
		// Meant for fragments expected to commit without the gate error, such as the stereo
		// fragment in ARGeoMoverioTest.
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		frames(100);
		return fragment;
	}

	public void frames(long millis) {
		// idleFor advances the looper clock by millis and runs every task due in that span,
		// including posted frame work.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public void send(int sensorType, float[] values) {
		// The type must have been registered in the constructor, or getDefaultSensor returns null.
		Sensor sensor = sensorManager.getDefaultSensor(sensorType);
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
	}

	public void face(float[] rotationVector) {
		// Always uses the rotation-vector sensor, so face needs a host built with that type.
		send(Sensor.TYPE_ROTATION_VECTOR, rotationVector);
		frames(100);
	}

	public void touch(View view, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point and time make a tap. The frames afterwards let a pick
		// reach its listener.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		frames(100);
	}

	/** A location moved from (40, -3) by metres north and east, at 111120 m a degree of latitude. */
	public static Location at(double north, double east) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(40 + north / ARGeoData.METERS_IN_ONE_EARTH_DEGREE_APPROXIMATION);
		// Longitude degrees shrink by cos(latitude). At 40°, 100 m east is 100 / (111120 × 0.766),
		// about 0.00117 degrees.
		location.setLongitude(-3 + east / (ARGeoData.METERS_IN_ONE_EARTH_DEGREE_APPROXIMATION * Math.cos(Math.toRadians(40))));
		return location;
	}

	public static LocationAbsolute place(double north, double east) {
		LocationAbsolute place = new LocationAbsolute();
		place.setLocation(at(north, east));
		return place;
	}
}
