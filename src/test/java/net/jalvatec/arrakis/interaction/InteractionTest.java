/*
 * Tests how a PointerHandler follows an ImageView pointer over registered HoverableLayout views
 * and calls their on, hover, out, click and long-hover callbacks, each of which is logged as a
 * string in a shared list. Helpers place 100 px views in a FrameLayout and show it. After
 * startListenig, they idle the main looper between short sleeps so that the work the handler posts
 * gets run. Other tests cover sorting stereo views by depth, an XML delay attribute, and how
 * HardwareKeysHandler routes keys.
 */
package net.jalvatec.arrakis.interaction;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.jalvatec.argeo.R;
import net.jalvatec.arrakis.interaction.interfaces.OnPointerListener;
import net.jalvatec.arrakis.layout.StereoGroup;
import net.jalvatec.arrakis.layout.StereoLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InteractionTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final FrameLayout screen = new FrameLayout(activity);
	private final ImageView pointer = new ImageView(activity);
	private final PointerHandler handler = new PointerHandler(pointer);
	/**
	 * The list is synchronized because callbacks may add to it from the handler's side while the
	 * test thread reads it and clears it.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	/** Listeners may change their views, so pointer events must arrive on the UI thread. */
	private boolean add(String event) {
		// Tagging the event instead of throwing keeps a wrong-thread call in the list, so a failed
		// equality assertion shows it.
		return events.add(Looper.myLooper() == Looper.getMainLooper() ? event : event + " off the UI thread");
	}

	private <T extends HoverableLayout> T hoverable(final T view, final String name, int x) {
		// Each callback returns what List.add returns, which is always true here, so every event
		// counts as consumed.
		view.setOnPointerListener(new OnPointerListener() {
			public boolean onPointerOn(View v) { return add(name + " on"); }
			public boolean onPointerHover(View v) { return add(name + " hover"); }
			public boolean onPointerOut(View v) { return add(name + " out"); }
			public boolean onPointerClick(View v) { return add(name + " click"); }
		});
		view.setX(x);
		screen.addView(view, new FrameLayout.LayoutParams(100, 100));
		handler.registerPointable(view);
		return view;
	}

	private void show() {
		// The pointer's centre is compared with the views' places on screen, below the action bar.
		pointer.setY(100);
		screen.addView(pointer, new FrameLayout.LayoutParams(10, 10));
		activity.setContentView(screen);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the pointer thread run in steps of 10 ms, running on the UI thread what it posts there. */
	private void pump(int steps) throws InterruptedException {
		for (int i = 0; i < steps; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void await(BooleanSupplier condition) throws InterruptedException {
		// This waits about two seconds in 10 ms steps, then fails with the events seen so far as
		// the message.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) pump(1);
		assertTrue(events.toString(), condition.getAsBoolean());
	}

	@Test
	public void thePointerHoversClicksAndLongHovers() throws InterruptedException {
		HoverableLayout button = hoverable(new HoverableLayout(activity), "button", 0);
		button.setLongHoverDelay(100);
		// This logs with events.add rather than add, so the thread this callback runs on is not
		// checked.
		button.setOnPointerLongHoverListener(v -> events.add("button long"));
		pointer.setX(300);
		show();
		handler.startListenig();
		try {
			pointer.setX(45);
			await(() -> events.contains("button long"));
			assertEquals(List.of("button on", "button hover"), events.subList(0, 2));
			assertTrue(handler.click());
			// This is checked without pumping, so the click must reach the listener before click
			// returns.
			assertTrue(events.contains("button click"));
			pointer.setX(300);
			await(() -> events.contains("button out"));
			button.setHoverable(false);
			events.clear();
			pointer.setX(45);
			pump(15);
			assertEquals(List.of(), events);
			button.setHoverable(true);
			// The sleep doesn't run the main looper, so anything posted during it runs only in the
			// pump after stopListenig, and the list must still be empty.
			Thread.sleep(150);
			handler.stopListenig();
			pump(5);
			assertEquals("nothing after stop", List.of(), events);
		} finally {
			// This runs even after a failed assertion, so the handler doesn't keep going. On
			// success it is the second stop, which must be harmless.
			handler.stopListenig();
		}
	}

	@Test
	public void thePointerEntersTheFirstViewUnderItAndLeavesTheOld() {
		hoverable(new HoverableLayout(activity), "a", 0);
		hoverable(new HoverableLayout(activity), "b", 50);
		HoverableLayout late = hoverable(new HoverableLayout(activity), "late", 300);
		late.setHoverable(false);
		show();
		assertFalse("nothing hovered", handler.click());
		handler.dispatchHoverEvent(20, 100);
		// 75 is inside both a (0 to 100) and b (50 to 150); the expected second "a hover" shows
		// that a keeps the pointer.
		handler.dispatchHoverEvent(75, 100);
		handler.dispatchHoverEvent(120, 100);
		handler.dispatchHoverEvent(500, 100);
		// late is not hoverable, so 320 logs nothing. Yet the expected list ends with "late out"
		// once late is made hoverable and the pointer leaves, with no "late on" before it.
		handler.dispatchHoverEvent(320, 100);
		late.setHoverable(true);
		handler.dispatchHoverEvent(500, 100);
		assertEquals(List.of("a on", "a hover", "a hover", "a out", "b on", "b hover", "b out", "late out"), events);
	}

	@Test
	public void sortingPutsTheNearerStereoLayoutFirst() {
		StereoGroup group = new StereoGroup(activity);
		HoverableStereoLayout far = new HoverableStereoLayout(activity), near = new HoverableStereoLayout(activity);
		for (HoverableStereoLayout view : new HoverableStereoLayout[] { far, near }) {
			StereoLayout layout = new StereoLayout(activity);
			layout.setDepth(view == near ? 2 : 10);
			layout.addView(view);
			group.addView(layout);
			// far is registered first, so only the sort can put near ahead of it.
			handler.registerPointable(view);
		}
		handler.sortHoverables();
		assertEquals(List.of(near, far), handler.getPointables());
		HoverableLayout fromXml = new HoverableLayout(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.longPressDelay, "250").build());
		assertEquals(250, fromXml.getLongHoverDelay());
	}

	@Test
	public void hardwareKeysReachTheirHooks() {
		HardwareKeysHandler keys = new HardwareKeysHandler() {
			public boolean onKeyBack(int keyCode, KeyEvent event) { return events.add("back"); }
			public boolean onKeyMenu(int keyCode, KeyEvent event) { return events.add("menu"); }
			public boolean onKeyVolumeUp(int keyCode, KeyEvent event) { return events.add("up"); }
			public boolean onKeyVolumeDown(int keyCode, KeyEvent event) { return events.add("down"); }
		};
		for (int code : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN }) {
			// Each hook returns true from List.add, and handleKeyEvent must pass that result back.
			assertTrue(keys.handleKeyEvent(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
		}
		assertFalse(keys.handleKeyEvent(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertEquals(List.of("back", "menu", "up", "down"), events);
	}
}
