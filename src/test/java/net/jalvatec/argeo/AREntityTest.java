/*
 * Tests AREntity's geometry and visibility rules on an ARGeoFragment that is never attached. The
 * helper marks the fragment initialised by hand and adds each entity. Each test then sets the
 * fragment's location, viewport and orientation fields directly and calls one recalculation or
 * visibility method at a time.
 */
package net.jalvatec.argeo;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rajawali.Object3D;

/** The rules the geo jobs rest on: entity coordinates, the distance clamp, widget rotation, the filters. */
@RunWith(RobolectricTestRunner.class)
public class AREntityTest {

	/**
	 * JUnit makes a new test object per test, so each test gets a fresh fragment and fresh filter
	 * settings.
	 */
	private final ARGeoFragment ar = new ARGeoFragment();

	private AREntity entity(LocationAbsolute place, LocationRelative relative) {
		// A set-up activity supplies the Context that the widget's View needs.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AREntity entity = new AREntity(ar, place, relative, new Object3D(), new ARWidget(new View(activity)));
		// The fragment is never started, so the initialised flag is set by hand before the entity
		// is added.
		ar.data.initialized = true;
		ar.addAREntity(entity);
		return entity;
	}

	@Test
	public void coordinatesAreOffsetsFromTheDeviceClampedToTheScalingDistance() {
		ar.data.currentLocation = ArHost.at(0, 0);
		ar.setMaxScalingDistance(100);
		LocationAbsolute place = ArHost.place(30, 0);
		place.getLocation().setAltitude(40);
		AREntity near = entity(place, null);
		near.recalculateARAbsoluteCoordinates();
		// A place 30 m north and 40 m up, seen from the reference point, maps to x = -30 and z =
		// 40, so its distance is √(30² + 40²) = 50.
		assertEquals(-30, near.getARX(), 1e-6);
		assertEquals(0, near.getARY(), 1e-6);
		assertEquals(40, near.getARZ(), 1e-6);
		assertEquals(50, near.getARDistance3d(), 0.1);

		ar.setMaxScalingDistance(5);
		near.recalculateARAbsoluteCoordinates();
		// A scaling limit of 5 shrinks the offset by 5 / 50 to (-3, 0, 4). The raw distance keeps
		// the true 50.
		assertEquals(-3, near.getARX(), 0.01);
		assertEquals(4, near.getARZ(), 0.01);
		assertEquals(5, near.getARDistance3d(), 0);
		assertEquals(50, near.getARDistance3dRaw(), 0.1);

		AREntity relative = entity(null, new LocationRelative(0, 0, -200));
		relative.recalculateARRelativeCoordinates();
		relative.invalidateObject3D();
		// A relative offset of 200 m ahead is also clamped to 5 in the scene, while its raw
		// distance stays 200.
		assertEquals(-5, relative.getObject3D().getPosition().z, 1e-9);
		assertEquals(200, relative.getARDistance3dRaw(), 1e-9);
	}

	@Test
	public void widgetRotationFollowsItsType() {
		AREntity entity = entity(ArHost.place(0, 0), null);
		ar.data.viewport = new int[] { 0, 0, 800, 480 };
		// No projection runs, so the widget's third screen coordinate is set by hand.
		entity.getARScreenCoordinates()[2] = 0.5;
		View view = entity.getARWidget().getView();
		// Pairs of device roll and expected widget rotation in degrees. Axis mode snaps to the
		// nearest quarter turn: 20 gives 0, 100 gives 90, 45 rounds up to 90, -100 gives 270. The
		// orientation field takes the roll negated.
		float[][] axisSteps = { { 20, 0 }, { 100, 90 }, { 45, 90 }, { 170, 180 }, { -100, 270 }, { -160, 180 } };
		entity.setWidgetRotationType(AREntity.ROTATION_AXIS);
		for (float[] step : axisSteps) {
			ar.data.orientationVector[2] = (float) Math.toRadians(-step[0]);
			entity.invalidateARWidget();
			assertEquals("roll " + step[0], step[1], view.getRotation(), 1e-3);
		}
		entity.setWidgetRotationType(AREntity.ROTATION_NONE);
		ar.data.orientationVector[2] = (float) Math.toRadians(-10);
		entity.invalidateARWidget();
		assertEquals(180, view.getRotation(), 1e-3);
		entity.setWidgetRotationType(AREntity.ROTATION_FULL);
		entity.invalidateARWidget();
		// Full mode follows the roll exactly, giving 10 degrees for a 10 degree roll.
		assertEquals(10, view.getRotation(), 1e-3);
	}

	@Test
	public void theDistanceFilterHidesOnlyWhatLiesStrictlyBeyondIt() {
		ar.data.currentLocation = ArHost.at(0, 0);
		AREntity entity = entity(ArHost.place(500, 0), null);
		// The distance is rounded up to whole metres. A filter at that value is at or above the
		// true distance and keeps the entity; one metre less puts it strictly beyond and hides it.
		int distance = (int) Math.ceil(ar.data.currentLocation.distanceTo(entity.getLocationAbsolute().getLocation()));
		ar.setDistanceFilterEnable(true);
		ar.setDistanceFilter(distance);
		assertTrue(entity.isVisibleByDistance());
		ar.setDistanceFilter(distance - 1);
		assertFalse(entity.isVisible());
		// Disabling the filter does not refresh visibility by itself. The change shows only once
		// invalidateLocation runs.
		ar.setDistanceFilterEnable(false);
		assertFalse("applied at the next location", entity.isVisibleByDistance());
		ar.invalidateLocation();
		assertTrue(entity.isVisibleByDistance());
	}

	@Test
	public void theCategoryFilterShowsOnlyListedCategories() {
		AREntity entity = entity(ArHost.place(0, 0), null);
		entity.setCategory(7);
		ar.setCategoryFilterEnable(true);
		ar.clearCategoryFilter();
		// With the filter on, an empty category list hides every entity.
		assertFalse("an empty list hides everything", entity.isVisibleByCategory());
		ar.addCategoryFilter(7);
		assertTrue(entity.isVisibleByCategory());
		ar.removeCategoryFilter(7L);
		assertFalse(entity.isVisibleByCategory());
		List<Long> categories = new ArrayList<Long>(List.of(7L));
		ar.setCategoryFilter(categories);
		assertTrue(entity.isVisibleByFilters());
		// Once the category filter is off, the list is ignored, so adding category 1 does not hide
		// the category 7 entity.
		ar.setCategoryFilterEnable(false);
		ar.addCategoryFilter(1);
		assertTrue(entity.isVisibleByCategory());
	}
}
