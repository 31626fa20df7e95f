/*
 * Drives ExampleActivity in Robolectric. ArHost adds a rotation-vector sensor, runs frames, turns
 * the view north and taps once. The runner then prints one line per entity: its raw distance,
 * where its label sits or that it is hidden, and the depth of the StereoLayout holding the label.
 * A last line names the entity whose object the tap picked.
 */
package net.jalvatec.example;

import android.hardware.Sensor;
import android.view.View;
import android.widget.TextView;

import net.jalvatec.argeo.AREntity;
import net.jalvatec.argeo.ArHost;
import net.jalvatec.arrakis.layout.StereoLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs ExampleActivity with Robolectric as the Android host, which does only the device's part:
 * a rotation-vector sensor and one reading (upright, facing north), frames, one touch on the
 * middle of the left eye's half. Prints what the library did. Run it with the README's command;
 * the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

	@Test
	public void run() {
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).create();
		// The host is built between create and start, so the sensor already exists when the
		// activity starts.
		ArHost host = new ArHost(controller.get(), Sensor.TYPE_ROTATION_VECTOR);
		controller.start().resume().visible();
		host.frames(100);
		host.face(ArHost.NORTH);
		ExampleActivity example = controller.get();
		// Child 0 of the stereo fragment's root is its GL surface, which takes the touches.
		View surface = example.ar.getRootView().getChildAt(0);
		// A quarter of the width is the middle of the left eye's half. Picking works from either
		// half.
		host.touch(surface, surface.getWidth() / 4f, surface.getHeight() / 2f);

		for (AREntity entity : example.ar.getAREntities()) {
			String line = String.format("%-9s %6.1f m", name(entity), entity.getARDistance3dRaw());
			if (entity.getARWidget() != null) {
				View label = entity.getARWidget().getView();
				line += label.getVisibility() == View.VISIBLE ? String.format(", label at (%.0f, %.0f)", label.getX(), label.getY()) : ", label hidden (out of view)";
				// A stereo widget's view sits inside a StereoLayout, so the parent cast holds only
				// for entities built with ARStereoWidget.
				line += String.format(", stereo depth %.1f", ((StereoLayout) label.getParent()).getDepth());
			}
			System.out.println(line);
		}
		// Looks up the entity that owns the picked object, by object.
		int picked = example.ar.getAREntities().indexOf(example.picked);
		System.out.println("picked: " + (picked < 0 ? "nothing" : name(example.ar.getAREntities().get(picked))));
	}

	/** A place's label, or "marker" for the entity without one. */
	private static CharSequence name(AREntity entity) {
		// Every widget in ExampleActivity wraps a TextView, so the cast holds for them.
		return entity.getARWidget() == null ? "marker" : ((TextView) entity.getARWidget().getView()).getText();
	}
}
