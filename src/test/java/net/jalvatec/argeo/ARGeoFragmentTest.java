/*
 * Tests ARGeoFragment end to end in Robolectric, with ArHost in the device's place. The host
 * attaches the fragment past the gate and feeds it sensor readings, location fixes, frames and
 * touches. The tests then read the fragment's data, root view, renderer scene and listener output.
 * Most tests go through start: it sets a mock location at the reference point, registers an
 * initialised listener that adds the given entities, attaches the fragment and turns it north.
 * That way entities exist and have been laid out before the first assertion. The seen list
 * records, in order, what the listeners report.
 */
package net.jalvatec.argeo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.location.Location;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.jalvatec.argeo.interfaces.OnARGeoInitializedListener;
import net.jalvatec.cameraview.CameraView;
import net.jalvatec.locationprovider.LocationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rajawali.Camera;
import rajawali.Object3D;

@RunWith(RobolectricTestRunner.class)
public class ARGeoFragmentTest {

	/**
	 * A fresh host per test gives a new activity whose SensorManager has only a rotation-vector
	 * sensor.
	 */
	private final ArHost host = new ArHost();
	private final List<Object> seen = new ArrayList<Object>();
	private final ARGeoFragment ar = new ARGeoFragment();

	private TextView label() {
		TextView view = new TextView(host.activity);
		// A fixed 100 by 40 size lets the centring checks add back exactly half of each: 50 and
		// 20.
		view.setLayoutParams(new FrameLayout.LayoutParams(100, 40));
		return view;
	}

	/** Starts the fragment at (40, -3), facing north, adding these entities once it is initialised. */
	private void start(final AREntity... entities) {
		// The mock location is set before the fragment starts, so the first placement already uses
		// the reference point.
		ar.setMockLocation(ArHost.at(0, 0));
		ar.setOnARGeoInitializedListener(new OnARGeoInitializedListener() {
			@Override
			public void onARGeoInitialized(ARGeoFragment fragment) {
				for (AREntity entity : entities) fragment.addAREntity(entity);
			}
		});
		// behindGate starts and resumes the fragment and runs frames. Facing north then places the
		// entities in view.
		host.behindGate(ar);
		host.face(ArHost.NORTH);
	}

	@Test
	public void geoViewIsBuiltBehindTheGate() {
		host.behindGate(ar);
		FrameLayout root = ar.getRootView();
		// Child order of the root: the camera preview first, then the GL surface, then a third
		// child.
		assertTrue(root.getChildAt(0) instanceof CameraView);
		assertTrue(root.getChildAt(1) instanceof SurfaceView);
		assertEquals(3, root.getChildCount());
		assertTrue("the renderer was joined to the surface", ar.data.initialized);
		// After the frames have run, the viewport's width matches the laid-out root.
		assertEquals(root.getWidth(), ar.data.viewport[2]);
		assertFalse("the location provider tracks the device", shadowOf(host.locationManager).getLocationUpdateListeners().isEmpty());
		// The pause and resume checks show that location tracking follows the fragment's
		// lifecycle.
		ar.onPause();
		assertTrue(shadowOf(host.locationManager).getLocationUpdateListeners().isEmpty());
		ar.onResume();
		assertFalse("tracking resumes after a pause", shadowOf(host.locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void bothSensorPathsGiveTheSameOrientation() {
		ARGeoFragment fused = host.behindGate(new ARGeoFragment());
		host.send(Sensor.TYPE_ROTATION_VECTOR, ArHost.EAST);
		// This host has no rotation-vector sensor, so the fragment must fall back to accelerometer
		// and magnetometer readings.
		ArHost fallbackHost = new ArHost(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD);
		ARGeoFragment fallback = fallbackHost.behindGate(new ARGeoFragment());
		fallbackHost.send(Sensor.TYPE_MAGNETIC_FIELD, ArHost.EAST_FIELD);
		// Both fallback readings are sent before comparing; each one alone is not checked.
		fallbackHost.send(Sensor.TYPE_ACCELEROMETER, ArHost.EAST_GRAVITY);

		assertArrayEquals(fused.data.rotationMatrix.getDoubleValues(), fallback.data.rotationMatrix.getDoubleValues(), 1e-3);
		assertArrayEquals(fused.data.orientationVector, fallback.data.orientationVector, 1e-3f);
		// Facing east gives an azimuth of π/2 radians.
		assertEquals(Math.PI / 2, fused.data.orientationVector[0], 1e-3);
		// The quaternion is the matrix's inverse: as a camera orientation it gives the same view.
		for (ARGeoFragment ar : new ARGeoFragment[] { fused, fallback }) {
			Camera camera = new Camera();
			camera.setOrientation(ar.data.rotationQuaternion);
			assertArrayEquals(ar.data.rotationMatrix.getDoubleValues(), camera.getViewMatrix().getDoubleValues(), 1e-3);
		}
	}

	@Test
	public void locationFixesReachTheListenersAndAMockOverridesThem() {
		// Each listener records the latitude it got, so the test can check which fix reached which
		// listener and in what order.
		ar.setOnLocationResolvedListener(l -> seen.add("resolved " + l.getLatitude()));
		ar.setOnLocationChangedListener(l -> seen.add("changed " + l.getLatitude()));
		host.behindGate(ar);
		Location first = ArHost.at(0, 0), second = ArHost.at(100, 0), mock = ArHost.at(-100, 0);
		second.setAltitude(30);
		shadowOf(host.locationManager).simulateLocation(first);
		shadowOf(host.locationManager).simulateLocation(second);
		host.frames(10);
		// The first fix reaches only the resolved listener; the second reaches only the changed
		// listener.
		assertEquals(List.of("resolved " + first.getLatitude(), "changed " + second.getLatitude()), seen);
		assertEquals(30, ar.data.currentLocation.getAltitude(), 0);
		// Turning altitude handling off takes effect only at invalidateLocation. The altitude then
		// reads 0 instead of the fix's 30.
		ar.setHandleAltitude(false);
		ar.invalidateLocation();
		assertEquals(0, ar.data.currentLocation.getAltitude(), 0);

		ar.setMockLocation(mock);
		shadowOf(host.locationManager).simulateLocation(first);
		host.frames(10);
		// A fix arriving while a mock is set is ignored. assertSame shows the fragment keeps the
		// mock object itself.
		assertSame(mock, ar.data.currentLocation);
		// Clearing the mock with null lets the next provider fix through.
		ar.setMockLocation(null);
		shadowOf(host.locationManager).simulateLocation(second);
		host.frames(10);
		assertEquals(second.getLatitude(), ar.data.currentLocation.getLatitude(), 0);
	}

	@Test
	public void aSwappedInProviderIsStartedAndTheOldOneStopped() {
		host.behindGate(ar);
		// Overrides only startLocationTracking, to record the call. The fragment is passed in as
		// the listener.
		LocationProvider own = new LocationProvider(ar) {
			@Override
			public void startLocationTracking() {
				seen.add("started");
			}
		};
		ar.setLocationProvider(own);
		assertEquals(List.of("started"), seen);
		// No listener is left on the LocationManager, so swapping providers also stopped the
		// default one.
		assertTrue(shadowOf(host.locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void aGeoEntityIsPlacedOnScreenAndInTheScene() {
		TextView view = label();
		Object3D object = new Object3D();
		AREntity north = new AREntity(ar, ArHost.place(100, 0), null, object, new ARWidget(view));
		north.setDistanceScaleAttenuation(0.02f);
		// Added before start, this bare entity is not kept: after the initialised listener runs,
		// only the entity it added is in the list.
		ar.addAREntity(new AREntity(ar, ArHost.place(0, 0), null, null, null));
		start(north);

		assertEquals(View.VISIBLE, view.getVisibility());
		// Adding back half the label's width and height shows the label is centred on the screen
		// for a place straight ahead.
		assertEquals(ar.getRootView().getWidth() / 2f, view.getX() + 50, 1);
		assertEquals(ar.getRootView().getHeight() / 2f, view.getY() + 20, 1);
		// The place is 100 m north, but the object is clamped to 50 m ahead on -z and sits on the
		// view axis.
		assertEquals(-50, object.getPosition().z, 0.1);
		assertEquals(0, Math.hypot(object.getPosition().x, object.getPosition().y), 0.1);
		assertEquals("1 + 50 m clamped x 0.02", 2, object.getScale().x, 1e-6);
		assertEquals(1, ar.getAREntities().size());

		// Facing south puts the place behind the device, so its label becomes GONE.
		host.face(ArHost.SOUTH);
		assertEquals(View.GONE, view.getVisibility());
	}

	@Test
	public void nearerWidgetsEndUpInFront() {
		TextView near = label(), far = label();
		start(new AREntity(ar, ArHost.place(20, 0), null, null, new ARWidget(near)),
				new AREntity(ar, ArHost.place(40, 0), null, null, new ARWidget(far)));
		FrameLayout root = ar.getRootView();
		// The 20 m label has a higher child index than the 40 m one, so it is drawn in front.
		assertTrue(root.indexOfChild(near) > root.indexOfChild(far));
		// Two bare entities have equal distances, so compareTo returns 0.
		assertEquals("equal distances sort as equals", 0, new AREntity(ar).compareTo(new AREntity(ar)));
	}

	@Test
	public void aRelativeEntityFollowsOnlyItsOwnCoordinates() {
		Object3D object = new Object3D();
		AREntity relative = new AREntity(ar, null, new LocationRelative(1, 2, -10), object, null);
		relative.setEntityType(AREntity.ENTITY_RELATIVE);
		relative.setOnAREntityLocationChangedListener(entity -> seen.add(entity));
		start(relative);
		// The location listener fires once, when the entity is first placed.
		assertEquals(1, seen.size());
		assertEquals(1, object.getPosition().x, 1e-9);
		assertEquals(2, object.getPosition().y, 1e-9);
		assertEquals(-10, object.getPosition().z, 1e-9);

		// Moving the device 500 m north and east fires nothing, because a relative entity does not
		// follow the device's location.
		ar.setMockLocation(ArHost.at(500, 500));
		host.frames(100);
		assertEquals(1, seen.size());
		// Setting a new relative location fires the listener again and moves the object to z =
		// -20.
		relative.setLocationRelative(new LocationRelative(0, 0, -20));
		host.frames(100);
		assertEquals(2, seen.size());
		assertEquals(-20, object.getPosition().z, 1e-9);
	}

	@Test
	public void aRemovedEntityLeavesTheSceneThePickerAndTheRootView() {
		TextView view = label();
		Object3D object = new Object3D();
		AREntity entity = new AREntity(ar, ArHost.place(100, 0), null, object, new ARWidget(view));
		start(entity);
		ar.setOnObjectPickedListener(picked -> seen.add(picked));
		// The assertions after removeAREntity check that removal reaches the scene, the object's
		// lifetime, the widget's parent and picking.
		assertTrue(ar.getARGeoRenderer().getCurrentScene().hasChild(object));

		ar.removeAREntity(entity);
		host.frames(100);
		assertFalse(ar.getARGeoRenderer().getCurrentScene().hasChild(object));
		assertTrue(object.isDestroyed());
		assertNull(view.getParent());
		SurfaceView surface = (SurfaceView) ar.getRootView().getChildAt(1);
		// A touch at the centre, where the object was, picks nothing once the entity is removed.
		host.touch(surface, surface.getWidth() / 2f, surface.getHeight() / 2f);
		assertEquals(List.of(), seen);
	}

	@Test
	public void filteredEntitiesAreHiddenAndComeBack() {
		TextView view = label();
		Object3D object = new Object3D();
		AREntity entity = new AREntity(ar, ArHost.place(100, 0), null, object, new ARWidget(view));
		entity.setCategory(7);
		Object3D marker = new Object3D();
		AREntity relative = new AREntity(ar, null, new LocationRelative(0, 0, -80), marker, null);
		relative.setEntityType(AREntity.ENTITY_RELATIVE);
		start(entity, relative);

		ar.setDistanceFilterEnable(true);
		ar.setDistanceFilter(50);
		// Moving the mock 1 m north triggers a location update. The place is now 99 m away, beyond
		// the 50 m filter.
		ar.setMockLocation(ArHost.at(1, 0));
		host.frames(100);
		assertEquals(View.GONE, view.getVisibility());
		assertFalse(object.isVisible());
		// The relative marker at 80 m stays visible, because the distance filter skips relative
		// entities.
		assertTrue("a relative entity is left out of the distance filter", marker.isVisible());
		// The entity shows again at 500 m after the frames run, without another move.
		ar.setDistanceFilter(500);
		host.frames(100);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertTrue(object.isVisible());

		ar.setCategoryFilterEnable(true);
		// A category list holding only 3 hides the category 7 entity until 7 is added.
		ar.addCategoryFilter(3);
		host.frames(100);
		assertEquals(View.GONE, view.getVisibility());
		ar.addCategoryFilter(7);
		host.frames(100);
		assertEquals(View.VISIBLE, view.getVisibility());

		// An entity set to INVISIBLE hides both its widget and its object even though every filter
		// passes.
		entity.setVisibility(AREntity.INVISIBLE);
		host.frames(100);
		assertEquals(View.GONE, view.getVisibility());
		assertFalse(object.isVisible());
	}

	@Test
	public void renderCycleListenersAndQueuedRunnables() {
		ar.setOnARGeoRenderCycleListener(fragment -> seen.add("frame"));
		// The initialised listener records whether the initialised flag was already set when it
		// fired.
		ar.setOnARGeoInitializedListener(fragment -> seen.add(fragment.data.initialized ? "ready" : "early"));
		host.behindGate(ar);
		assertEquals("ready", seen.get(0));
		int frames = seen.size();
		host.frames(100);
		// 100 ms of frames must produce at least five render-cycle callbacks.
		assertTrue(seen.size() - frames >= 5);
		// "ready" appears only at index 0, so initialisation is reported once.
		assertEquals(0, seen.lastIndexOf("ready"));

		ar.addRenderCycleRunnable(() -> seen.add("queued"));
		host.frames(100);
		// A queued runnable runs on exactly one cycle, and the queue is left empty.
		assertEquals(1, seen.stream().filter("queued"::equals).count());
		assertTrue(ar.getRenderCycleRunnableQueue().isEmpty());
	}

	@Test
	public void aTouchPicksTheObjectUnderIt() {
		Object3D object = new Object3D();
		start(new AREntity(ar, ArHost.place(100, 0), null, object, null));
		ar.setOnObjectPickedListener(picked -> seen.add(picked));
		SurfaceView surface = (SurfaceView) ar.getRootView().getChildAt(1);
		// A touch at the centre picks the object straight ahead. The corner touch that follows
		// picks nothing and adds nothing.
		host.touch(surface, surface.getWidth() / 2f, surface.getHeight() / 2f);
		assertEquals(List.of(object), seen);
		host.touch(surface, 5, 5);
		assertEquals(List.of(object), seen);
	}
}
