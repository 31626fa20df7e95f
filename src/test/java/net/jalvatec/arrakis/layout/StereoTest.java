package net.jalvatec.arrakis.layout;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.jalvatec.argeo.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp")
public class StereoTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final StereoGroup group = new StereoGroup(activity);

	@After
	public void resetStereoCore() {
		StereoCore.setDefaultPupilDistance();
		StereoCore.setDefaultEyeToLensDistance();
	}

	private StereoLayout layoutAt(float depth) {
		StereoLayout layout = new StereoLayout(activity);
		layout.setDepth(depth);
		group.addView(layout);
		return layout;
	}

	@Test
	public void xmlDepthGivesTheTranslationAndTouchesOnEitherHalfReachTheChild() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.depth, "3").addAttribute(R.attr.autoPadding, "false").build();
		StereoLayout layout = new StereoLayout(activity, attrs);
		assertEquals(3, layout.getDepth(), 0);
		assertEquals(StereoCore.calculateDepthPixelsTranslation(3), layout.getDepthPixelsTranslation());
		assertFalse(layout.isAutoPadding());

		final List<Float> touches = new ArrayList<Float>();
		View child = new View(activity);
		child.setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_DOWN && touches.add(event.getX()));
		layout.addView(child);
		group.addView(layout);
		activity.setContentView(group);
		shadowOf(Looper.getMainLooper()).idle();
		for (float x : new float[] { 100, 600 }) {
			long now = SystemClock.uptimeMillis();
			layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
		}
		assertEquals("x' = 2 (x + t/2), and 2 (x - width/2 - t/2) on the right", List.of(172f, 268f), touches);
	}

	@Test
	public void theDepthFormulaFollowsStereoCore() {
		assertEquals("-round(81.6 / 2.85)", -29, StereoCore.calculateDepthPixelsTranslation(3));
		StereoCore.setEyeToLensDistance(0.04f);
		assertEquals(-57, StereoCore.calculateDepthPixelsTranslation(3));
		StereoCore.setDefaultEyeToLensDistance();
		StereoCore.setPupilDistance(0.070f);
		assertEquals(89.4, StereoCore.getScreenBaseDepth(), 0.01);
		assertEquals(-31, StereoCore.calculateDepthPixelsTranslation(3));
		StereoCore.setPupilDistance(0.060f);
		assertEquals("beyond the base depth less 1", 0, StereoCore.calculateDepthPixelsTranslation(120));
		assertEquals(-27, StereoCore.calculateDepthPixelsTranslation(3));
		StereoLayout layout = layoutAt(3);
		StereoCore.setDefaultPupilDistance();
		layout.invalidate();
		assertEquals(-29, layout.getDepthPixelsTranslation());
	}

	@Test
	public void animateDepthEndsAtItsTarget() {
		StereoLayout layout = layoutAt(3);
		layout.animateDepth(10f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(10, layout.getDepth(), 0);
	}

	@Test
	public void theGroupPutsNearerLayoutsInFrontWhenItHandlesZOrder() {
		activity.setContentView(group);
		StereoLayout near = layoutAt(3), far = layoutAt(10);
		near.setDepth(2);
		assertSame(near, group.getChildAt(1));
		group.setHandleZOrder(false);
		far.setDepth(1);
		assertSame(far, group.getChildAt(0));
	}

	@Test
	public void aStereoToastHoldsItsTextAtDepth() {
		Toast toast = StereoToast.makeText(activity, "hello", Toast.LENGTH_SHORT);
		StereoLayout layout = (StereoLayout) ((StereoGroup) toast.getView()).getChildAt(0);
		assertEquals(3, layout.getDepth(), 0);
		assertEquals("hello", ((TextView) layout.getChildAt(0)).getText().toString());
		toast = StereoToast.makeText(activity, android.R.string.ok, Toast.LENGTH_LONG, 5);
		layout = (StereoLayout) ((StereoGroup) toast.getView()).getChildAt(0);
		assertEquals(5, layout.getDepth(), 0);
		assertEquals(activity.getText(android.R.string.ok), ((TextView) layout.getChildAt(0)).getText());
	}

	@Test
	public void systemBarsHideAndShow() {
		Window window = activity.getWindow();
		window.addFlags(0x10000000 | 0x00000400);
		SystemBarsCtrl.hide(window);
		assertEquals(0x80000000, window.getAttributes().flags & 0x80000000);
		SystemBarsCtrl.show(window);
		assertEquals(0, window.getAttributes().flags & 0xf0000000);
		assertEquals(0x00000400, window.getAttributes().flags & 0x00000400);
	}
}
