/*
 * Runs a stereo geo view for the glasses from a fixed mock position, fills it with entities once
 * the fragment reports it is initialised, and remembers the 3D object a touch picks. onCreate sets
 * the mock location and both listeners before it adds the fragment, so the initialised callback is
 * already in place. onARGeoInitialized then adds three labelled places built by place and one
 * relative marker. onObjectPicked stores the picked object in a public field, which ExampleRunner
 * reads.
 */
package net.jalvatec.example;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.jalvatec.argeo.AREntity;
import net.jalvatec.argeo.ARGeoData;
import net.jalvatec.argeo.ARGeoFragment;
import net.jalvatec.argeo.LocationAbsolute;
import net.jalvatec.argeo.LocationRelative;
import net.jalvatec.argeo.interfaces.OnARGeoInitializedListener;
import net.jalvatec.arrakis.argeo.ARGeoMoverioStereoFragment;
import net.jalvatec.arrakis.argeo.ARStereoWidget;

import rajawali.Object3D;
import rajawali.util.OnObjectPickedListener;

/**
 * An app's use of the library: a stereo view for the glasses with labelled places around a fixed
 * position and a marker ten metres ahead of the wearer; a touch on the marker picks it.
 */
public class ExampleActivity extends Activity implements OnARGeoInitializedListener, OnObjectPickedListener {

	/** Where the wearer stands. */
	public static final double LATITUDE = 40.4168, LONGITUDE = -3.7038;

	/**
	 * Public and final so that ExampleRunner can reach the fragment's root view and entity list.
	 */
	public final ARGeoMoverioStereoFragment ar = new ARGeoMoverioStereoFragment();
	/**
	 * Holds the picked Object3D itself, not its entity, and stays null until a touch picks
	 * something.
	 */
	public Object3D picked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Location here = new Location("example");
		here.setLatitude(LATITUDE);
		here.setLongitude(LONGITUDE);
		// With a mock location set, every place's offset is measured from LATITUDE and LONGITUDE
		// rather than from a device fix.
		ar.setMockLocation(here);
		ar.setOnARGeoInitializedListener(this);
		ar.setOnObjectPickedListener(this);
		// The fragment is added last, after the mock location and listeners are in place.
		getFragmentManager().beginTransaction().add(android.R.id.content, ar).commit();
	}

	@Override
	public void onARGeoInitialized(ARGeoFragment fragment) {
		fragment.addAREntity(place(fragment, "Fountain", 30, 0));
		fragment.addAREntity(place(fragment, "Tower", 400, 20));
		fragment.addAREntity(place(fragment, "Station", -250, 0));
		// The marker has no absolute location and no widget: its relative offset (0, 0, -10) puts
		// its object ten metres ahead on the negative z axis.
		AREntity marker = new AREntity(fragment, null, new LocationRelative(0, 0, -10), new Object3D(), null);
		// Marks the entity as relative, so it is placed from its own coordinates and not from the
		// device's position.
		marker.setEntityType(AREntity.ENTITY_RELATIVE);
		fragment.addAREntity(marker);
	}

	/** A labelled place, metres north and east of the wearer. */
	private AREntity place(ARGeoFragment fragment, String name, double north, double east) {
		Location location = new Location("example");
		// Metres become degrees by dividing by the approximation constant, so 400 m north adds 400
		// / METERS_IN_ONE_EARTH_DEGREE_APPROXIMATION to the latitude. The same divisor is applied
		// to the east offset.
		location.setLatitude(LATITUDE + north / ARGeoData.METERS_IN_ONE_EARTH_DEGREE_APPROXIMATION);
		location.setLongitude(LONGITUDE + east / ARGeoData.METERS_IN_ONE_EARTH_DEGREE_APPROXIMATION);
		LocationAbsolute place = new LocationAbsolute();
		place.setLocation(location);
		TextView label = new TextView(this);
		label.setText(name);
		label.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		// A place has an absolute location and a stereo widget wrapping the label, but no relative
		// location and no 3D object.
		return new AREntity(fragment, place, null, null, new ARStereoWidget(label));
	}

	@Override
	public void onObjectPicked(Object3D object) {
		picked = object;
	}
}
