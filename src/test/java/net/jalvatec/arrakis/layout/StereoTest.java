/*
 * Tests StereoLayout depth handling inside a StereoGroup on a 960 by 540 dp screen. This covers
 * the pixel translation that StereoCore derives from the depth, the pupil distance and the
 * eye-to-lens distance; the copy of each child drawn in each screen half; and how a touch on
 * either half maps back to child coordinates. Other tests cover depth animation, re-ordering by
 * depth, StereoToast and SystemBarsCtrl's window flags. StereoCore's settings are static, so they
 * are reset after every test.
 */
package net.jalvatec.arrakis.layout;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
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
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp")
public class StereoTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final StereoGroup group = new StereoGroup(activity);

	@After
	public void resetStereoCore() {
		// Both settings are reset because the formula test changes each one, and a failed
		// assertion there would skip that test's own resets.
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
		// With t = -29, the expected 172 rather than 171 means half of t is taken as -14: 2 × (100
		// - 14) = 172, and on the right 2 × (600 - 480 + 14) = 268.
		assertEquals("x' = 2 (x + t/2), and 2 (x - width/2 - t/2) on the right", List.of(172f, 268f), touches);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theGroupDrawsEachChildOnceInEachHalfWhereTouchesReachIt() {
		StereoLayout layout = new StereoLayout(activity);
		layout.setAutoPadding(false);
		layout.setDepth(2);
		final List<Float> touches = new ArrayList<Float>();
		View child = new View(activity);
		child.setBackgroundColor(Color.RED);
		child.setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_DOWN && touches.add(event.getX()));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(100, 40);
		params.leftMargin = 300;
		layout.addView(child, params);
		group.addView(layout);
		activity.setContentView(group);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(960, group.getWidth());

		assertEquals(-44, layout.getDepthPixelsTranslation());
		Bitmap bitmap = Bitmap.createBitmap(group.getWidth(), group.getHeight(), Bitmap.Config.ARGB_8888);
		group.draw(new Canvas(bitmap));
		// The x of each edge of red along row 20: where a red run starts and where it ends.
		List<Integer> red = new ArrayList<Integer>();
		boolean wasRed = false;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			boolean isRed = bitmap.getPixel(x, 20) == Color.RED;
			// Each end is exclusive: 222 is the first pixel after the copy that starts at 172.
			if (isRed != wasRed) red.add(x);
			wasRed = isRed;
		}
		// With t = -44, the left copy starts at (300 + 44) / 2 = 172 and the right at (300 + 44 +
		// 960 - 88) / 2 = 608, each copy half of the child's 100 px.
		assertEquals("copies at (300 - t) / 2 and (300 - t + 960 + 2t) / 2, 50 px wide", List.of(172, 222, 608, 658), red);

		// 197 and 633 are 25 px into each copy, which is its middle.
		for (float x : new float[] { 197, 633 }) {
			long now = SystemClock.uptimeMillis();
			group.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 20, 0));
		}
		assertEquals("both copies' middles reach the child's middle", List.of(50f, 50f), touches);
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
		// Against -31 at 0.070, the shift shrinks along with the pupil distance.
		assertEquals(-27, StereoCore.calculateDepthPixelsTranslation(3));
		StereoLayout layout = layoutAt(3);
		StereoCore.setDefaultPupilDistance();
		layout.invalidate();
		// The layout was made while the pupil distance gave -27. After the reset it reports -29,
		// so its translation follows the current settings rather than those in force when it was
		// created.
		assertEquals(-29, layout.getDepthPixelsTranslation());
	}

	@Test
	public void animateDepthEndsAtItsTarget() {
		StereoLayout layout = layoutAt(3);
		layout.animateDepth(10f);
		// This advances the paused main looper's clock by 600 ms, running the animation frames due
		// in that time; only the end value is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(10, layout.getDepth(), 0);
	}

	@Test
	public void theGroupPutsNearerLayoutsInFrontWhenItHandlesZOrder() {
		activity.setContentView(group);
		StereoLayout near = layoutAt(3), far = layoutAt(10);
		near.setDepth(2);
		// near was added first at index 0. When its depth makes it the nearer layout, it moves to
		// the last index, which is drawn last.
		assertSame(near, group.getChildAt(1));
		group.setHandleZOrder(false);
		far.setDepth(1);
		// With z-order handling off, far becomes the nearer layout at depth 1 yet stays at index
		// 0.
		assertSame(far, group.getChildAt(0));
		assertEquals("equal depths sort as equals", 0, layoutAt(1).compareTo(far));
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
		window.clearFlags(0x80000000);
		window.addFlags(0x10000000 | 0x00000400);
		SystemBarsCtrl.hide(window);
		assertEquals(0x80000000, window.getAttributes().flags & 0x80000000);
		SystemBarsCtrl.show(window);
		// show clears the top four bits, including 0x10000000 set above, and leaves 0x00000400
		// alone.
		assertEquals(0, window.getAttributes().flags & 0xf0000000);
		assertEquals(0x00000400, window.getAttributes().flags & 0x00000400);
	}
}
