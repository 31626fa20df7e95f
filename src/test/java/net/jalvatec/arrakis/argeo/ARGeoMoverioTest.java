/*
 * Tests the glasses fragments. The mono fragment goes behind the gate and shows no camera preview.
 * The stereo fragment is attached directly with host.add. It builds a StereoGroup, gives each
 * stereo widget a StereoLayout at its entity's depth, places two eye cameras half the pupil
 * distance either side, and accepts picks from either half of its surface. The eye cameras are
 * read from the renderer's private fields through reflection.
 */
package net.jalvatec.arrakis.argeo;

import static org.junit.Assert.*;

import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.jalvatec.argeo.AREntity;
import net.jalvatec.argeo.ARGeoFragment;
import net.jalvatec.argeo.ArHost;
import net.jalvatec.argeo.LocationRelative;
import net.jalvatec.arrakis.interaction.HoverableStereoLayout;
import net.jalvatec.arrakis.interaction.PointerHandler;
import net.jalvatec.arrakis.layout.StereoCore;
import net.jalvatec.arrakis.layout.StereoLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import rajawali.Camera;
import rajawali.Object3D;

@RunWith(RobolectricTestRunner.class)
public class ARGeoMoverioTest {

	private final ArHost host = new ArHost();
	private final List<Object> seen = new ArrayList<Object>();
	private final ARGeoMoverioStereoFragment stereo = new ARGeoMoverioStereoFragment();

	@After
	public void resetStereoCore() {
		StereoCore.setDefaultPupilDistance();
	}

	private void start(final AREntity... entities) {
		stereo.setMockLocation(ArHost.at(0, 0));
		stereo.setOnARGeoInitializedListener(fragment -> {
			for (AREntity entity : entities) fragment.addAREntity(entity);
		});
		host.add(stereo);
		host.face(ArHost.NORTH);
	}

	private Camera eye(String name) {
		// Reads a private renderer field by name, so the names passed must match the renderer's
		// fields.
		return ReflectionHelpers.getField(stereo.getARGeoRenderer(), name);
	}

	@Test
	public void theMonoGlassesViewHasNoCameraPreview() {
		ARGeoFragment mono = host.behindGate(new ARGeoMoverioFragment());
		assertTrue(mono.getRootView().getChildAt(0) instanceof SurfaceView);
		assertFalse(mono.isCameraEnable());
		assertTrue(mono.data.initialized);
	}

	@Test
	public void stereoEntitiesGetALayoutAtTheirDepthAndPickFromEitherHalf() {
		TextView label = new TextView(host.activity);
		Object3D object = new Object3D();
		AREntity entity = new AREntity(stereo, ArHost.place(100, 0), null, object, new ARStereoWidget(label));
		start(entity);
		FrameLayout root = stereo.getRootView();
		assertTrue(stereo.watermark.isShown());
		// The StereoGroup is the fourth child of the root.
		assertTrue(root.getChildAt(3) instanceof net.jalvatec.arrakis.layout.StereoGroup);
		// The default eyes sit at ±0.032, half of a 0.064 pupil distance.
		assertEquals(-0.032, eye("mCameraLeft").getX(), 1e-6);
		assertEquals(0.032, eye("mCameraRight").getX(), 1e-6);

		StereoLayout layout = (StereoLayout) label.getParent();
		assertSame(stereo.stereoGroup, layout.getParent());
		// The layout's depth is the entity's clamped distance: 100 m becomes 50.
		assertEquals("the clamped distance", 50, layout.getDepth(), 0.01);

		stereo.setOnObjectPickedListener(picked -> seen.add(picked));
		SurfaceView surface = (SurfaceView) root.getChildAt(0);
		int width = surface.getWidth(), height = surface.getHeight();
		// The centres of the left and right halves both pick the object, and the corner picks
		// nothing, so only two picks are recorded.
		host.touch(surface, width / 4f, height / 2f);
		host.touch(surface, width * 3 / 4f, height / 2f);
		host.touch(surface, 5, 5);
		assertEquals(List.of(object, object), seen);

		stereo.removeAREntity(entity);
		host.frames(100);
		// Removal detaches the StereoLayout, and a later touch in the left half picks nothing
		// more.
		assertNull(layout.getParent());
		host.touch(surface, width / 4f, height / 2f);
		assertEquals(2, seen.size());
	}

	@Test
	public void pupilDistanceCameraSwitchAndPointerOrder() {
		HoverableStereoLayout near = new HoverableStereoLayout(host.activity), far = new HoverableStereoLayout(host.activity);
		PointerHandler pointer = new PointerHandler(new ImageView(host.activity));
		// The far layout is registered before the near one.
		pointer.registerPointable(far);
		pointer.registerPointable(near);
		stereo.setPointerHandler(pointer);
		AREntity object = new AREntity(stereo, null, new LocationRelative(0, 0, -5), new Object3D(), null);
		object.setEntityType(AREntity.ENTITY_RELATIVE);
		start(new AREntity(stereo, ArHost.place(20, 0), null, null, new ARStereoWidget(near)),
				new AREntity(stereo, ArHost.place(40, 0), null, null, new ARStereoWidget(far)), object);
		// After placement the pointer list is ordered nearest first.
		assertEquals(List.of(near, far), pointer.getPointables());

		// A pupil distance of 0.07 moves the eyes to ±0.035 and is stored statically in
		// StereoCore.
		stereo.setPupilDistance(0.07f);
		assertEquals(-0.035, eye("mCameraLeft").getX(), 1e-6);
		assertEquals(0.035, eye("mCameraRight").getX(), 1e-6);
		assertEquals(0.07f, StereoCore.getPupilDistance(), 0);
		stereo.removeAREntity(object);
		host.frames(100);

		stereo.setCameraEnable(true);
		// Enabling the camera has no effect on the stereo fragment: it still reports the camera
		// off.
		assertFalse(stereo.isCameraEnable());
	}
}
