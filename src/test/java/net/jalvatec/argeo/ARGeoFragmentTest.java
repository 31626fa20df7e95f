package net.jalvatec.argeo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceView;

import net.jalvatec.cameraview.CameraView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ARGeoFragmentTest {

	@Test
	public void geoViewIsBuiltBehindTheGate() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ARGeoFragment fragment = new ARGeoFragment();
		try {
			activity.getFragmentManager().beginTransaction().add(fragment, "ar").commitNow();
			fail("the gate let a plain application through");
		} catch (ExceptionInInitializerError expected) {
		}
		activity.setContentView(fragment.getRootView());
		fragment.onStart();
		fragment.onResume();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fragment.getRootView().getChildAt(0) instanceof CameraView);
		assertTrue(fragment.getRootView().getChildAt(1) instanceof SurfaceView);
		assertEquals(3, fragment.getRootView().getChildCount());
		assertTrue(fragment.data.initialized);
	}
}
