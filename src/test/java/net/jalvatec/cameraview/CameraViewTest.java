/*
 * Tests CameraView against Robolectric's shadow camera. The camera opens only once the preview's
 * surface texture exists, and it is released on stop or after a failed setup. CameraHelper picks
 * the preview, picture and video sizes, and the Orientation helper classifies accelerometer
 * readings and finds the device's natural orientation. Orientation keeps its result in static
 * state, so each reading is checked right after calcOrientation.
 */
package net.jalvatec.cameraview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void theCameraOpensOnceThePreviewSurfaceExistsAndIsReleasedOnStop() {
		CameraView view = new CameraView(activity);
		FrameLayout screen = new FrameLayout(activity);
		screen.addView(view, new FrameLayout.LayoutParams(1000, 600));
		activity.setContentView(screen);
		shadowOf(Looper.getMainLooper()).idle();
		view.startPreview();
		assertNull(view.getCamera());
		view.onSurfaceTextureAvailable(new SurfaceTexture(0), 1000, 600);
		Camera camera = view.getCamera();
		assertTrue(shadowOf(camera).isPreviewing());
		assertEquals(640, view.getPreviewSize().width);
		assertEquals(800, view.getPictureSize().width);
		assertEquals(640, camera.getParameters().getPreviewSize().width);
		// The height keeps the 640 by 480 aspect at the 1000 px width: 1000 / 640 × 480 = 750.
		assertEquals("1000 / 640 x 480", 750, view.getCameraPreview().getLayoutParams().height);
		view.stopPreview();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void aCameraWhoseSetupFailsIsReleased() {
		// The test expects this change to the shadow camera's parameters to reach the camera the
		// view opens, so that with no picture sizes the view's setup fails.
		Camera.open().getParameters().remove("picture-size-values");
		CameraView view = new CameraView(activity);
		view.openCamera();
		assertTrue(shadowOf(view.getCamera()).isReleased());
	}

	@Test
	public void accelerometerReadingsAreClassified() {
		float[][] readings = { { 0, 9.8f, 0 }, { 9.8f, 0, 0 }, { 0, -9.8f, 0 }, { -9.8f, 0, 0 }, { 7, 7, 0 }, { 0, 1, 9.8f } };
		CameraView.Orientation.ORIENTATION[] expected = { CameraView.Orientation.ORIENTATION.PORTRAIT,
				CameraView.Orientation.ORIENTATION.LANDSCAPE, CameraView.Orientation.ORIENTATION.PORTRAIT_UPSIDE_DOWN,
				CameraView.Orientation.ORIENTATION.LANDSCAPE_UPSIDE_DOWN, CameraView.Orientation.ORIENTATION.LANDSCAPE,
				CameraView.Orientation.ORIENTATION.UNKNOWN };
		// The angles 0, 270, 180 and 90 go with gravity along +y, +x, -y and -x. 315, midway
		// between landscape and portrait, is classed as landscape. With gravity almost all on z,
		// the angle is -1 and the class is UNKNOWN.
		int[] angles = { 0, 270, 180, 90, 315, -1 };
		for (int i = 0; i < readings.length; i++) {
			CameraView.Orientation.calcOrientation(readings[i]);
			assertEquals(expected[i], CameraView.Orientation.getDeviceOrientation());
			assertEquals(angles[i], CameraView.Orientation.getDeviceAngle());
		}
		assertEquals(Configuration.ORIENTATION_PORTRAIT, CameraView.Orientation.getDeviceDefaultOrientation(activity));
	}

	@Test
	@Config(qualifiers = "land")
	public void theNaturalOrientationComesFromRotationAndConfiguration() {
		Display display = activity.getWindowManager().getDefaultDisplay();
		assertEquals("a phone turned to landscape", Surface.ROTATION_90, display.getRotation());
		// A landscape configuration at rotation 90 means a naturally portrait device; at rotation
		// 0 it means a naturally landscape one.
		assertEquals(Configuration.ORIENTATION_PORTRAIT, CameraView.Orientation.getDeviceDefaultOrientation(activity));
		shadowOf(display).setRotation(Surface.ROTATION_0);
		assertEquals("glasses", Configuration.ORIENTATION_LANDSCAPE, CameraView.Orientation.getDeviceDefaultOrientation(activity));
	}

	@Test
	public void theBestSizesFitTheContainer() {
		Camera camera = Camera.open();
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("preview-size-values", "320x240,640x480,960x540,1280x720");
		parameters.set("picture-size-values", "640x480,2048x1536,2048x1152");
		camera.setParameters(parameters);
		Camera.Size preview = CameraView.CameraHelper.getBestPreviewSize(camera, 1000, 600);
		// 1280 is wider than the 1000 px container, so 960 is the widest size that fits; at 700 px
		// only 320 and 640 fit.
		assertEquals(960, preview.width);
		assertEquals(640, CameraView.CameraHelper.getBestPreviewSize(camera, 700, 600).width);
		parameters.set("preview-size-values", "1280x720,960x540,640x480");
		camera.setParameters(parameters);
		assertEquals("largest first", 960, CameraView.CameraHelper.getBestPreviewSize(camera, 1000, 600).width);
		parameters.set("preview-size-values", "640x480,720x360");
		camera.setParameters(parameters);
		// Both sizes fit in 800 px. But 800 by 600 is 4:3, as 640 by 480 is, while 720 by 360 is
		// 2:1, so the ratio outweighs the larger width.
		assertEquals("the closest ratio to 4:3", 640, CameraView.CameraHelper.getBestPreviewSize(camera, 800, 600).width);
		assertEquals(2048, CameraView.CameraHelper.getBestPictureSize(camera).width);
		// Of the two 2048-wide picture sizes, the video fallback takes 2048 by 1536.
		assertEquals("video sizes fall back to the picture sizes", 1536, CameraView.CameraHelper.getBestVideoSize(camera).height);
	}
}
