/*
 * Tests the location value types and entity lookup. LocationAbsolute reports its offset from a
 * device as this place minus the device. LocationRelative keeps its Cartesian and spherical forms
 * in step when either one is set. AREntities.indexOf finds the entity that owns a given place,
 * object or widget.
 */
package net.jalvatec.argeo;

import static org.junit.Assert.*;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rajawali.Object3D;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

	@Test
	public void absoluteOffsetsAreThisMinusTheDevice() {
		LocationAbsolute place = ArHost.place(100, 0);
		place.getLocation().setAltitude(30);
		Location device = ArHost.at(0, 0);
		device.setAltitude(10);
		// 100 m north is 100 / METERS_IN_ONE_EARTH_DEGREE_APPROXIMATION degrees of latitude.
		// Altitudes of 30 and 10 give 20.
		assertEquals(100 / ARGeoData.METERS_IN_ONE_EARTH_DEGREE_APPROXIMATION, place.getRelativeLatitude(device), 1e-9);
		assertEquals(0, place.getRelativeLongitude(device), 1e-9);
		assertEquals(20, place.getRelativeAltitude(device), 1e-9);
	}

	@Test
	public void cartesianAndSphericalFormsStayInStep() {
		// With this constructor, radius 2 and both angles π/2 give the point (2, 0, 0).
		LocationRelative relative = new LocationRelative(2, Math.PI / 2, Math.PI / 2, true);
		assertEquals(2, relative.getX(), 1e-9);
		assertEquals(0, relative.getY(), 1e-9);
		assertEquals(0, relative.getZ(), 1e-9);
		relative.setZ(2);
		// Setting z to 2 gives the point (2, 0, 2), so the radius becomes √8.
		assertEquals(Math.sqrt(8), relative.getRadius(), 1e-9);
		// Shrinking the radius to √2 scales the point by half, to (1, 0, 1).
		relative.setRadius(Math.sqrt(2));
		assertEquals(1, relative.getX(), 1e-9);
		assertEquals("a point behind keeps its side", 1, relative.getZ(), 1e-9);
	}

	@Test
	public void lookupsFindTheRightEntity() {
		AREntities entities = new AREntities();
		LocationAbsolute place = ArHost.place(0, 0);
		Object3D object = new Object3D();
		ARWidget widget = new ARWidget(null);
		AREntity bare = new AREntity(null), full = new AREntity(null, place, null, object, widget);
		entities.add(bare);
		entities.add(full);
		assertEquals(1, entities.indexOf(place));
		assertEquals(1, entities.indexOf(object));
		assertEquals(1, entities.indexOf(widget));
		// A null object matches the first entity with no object: the bare one at index 0.
		assertEquals(0, entities.indexOf((Object3D) null));
		// A location that no entity holds gives -1.
		assertEquals(-1, entities.indexOf(new LocationRelative()));
	}
}
