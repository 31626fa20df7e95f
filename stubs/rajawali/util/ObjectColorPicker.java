/*
 * Stand-in for the 3D engine's colour picker (no registry serves the engine). Without GL it cannot
 * read colours back: a request waits for the renderer's next render, which projects each
 * registered, visible object's position with the current camera and viewport and hands the nearest
 * one within PICK_RADIUS pixels of the touch to the listener; none in reach, no call.
 */
package rajawali.util;

import java.util.ArrayList;
import java.util.List;

import rajawali.Camera;
import rajawali.Object3D;
import rajawali.math.vector.Vector3;
import rajawali.renderer.RajawaliRenderer;

public class ObjectColorPicker {

	/** How far from an object's projected position, in pixels, a touch still picks it. */
	public static final double PICK_RADIUS = 40;

	private final List<Object3D> mObjects = new ArrayList<Object3D>();
	private OnObjectPickedListener mListener;
	private boolean mRequested;
	private float mX, mY;

	public ObjectColorPicker(RajawaliRenderer renderer) {
		renderer.addPicker(this);
	}

	public void setOnObjectPickedListener(OnObjectPickedListener listener) {
		mListener = listener;
	}

	public void registerObject(Object3D object) {
		if (!mObjects.contains(object)) mObjects.add(object);
	}

	public void unregisterObject(Object3D object) {
		mObjects.remove(object);
	}

	/** Asks for the object at the view point (y downward); the answer comes at the next render. */
	public void getObjectAt(float x, float y) {
		mX = x;
		mY = y;
		mRequested = true;
	}

	/** Called by the renderer as it renders: answers a waiting request with that camera. */
	public void pick(Camera camera, int width, int height) {
		if (!mRequested) return;
		mRequested = false;
		double[] view = camera.getViewMatrix().getDoubleValues(), projection = camera.getProjectionMatrix().getDoubleValues();
		int[] viewport = { 0, 0, width, height };
		double[] window = new double[3];
		double best = PICK_RADIUS;
		Object3D picked = null;
		for (Object3D object : mObjects) {
			Vector3 p = object.getPosition();
			if (!object.isVisible() || GLU.gluProject(p.x, p.y, p.z, view, 0, projection, 0, viewport, 0, window, 0) == 0
					|| window[2] < 0 || window[2] > 1) continue;
			// This measures only to the object's projected origin, so a touch on a large object's
			// edge can miss it and a hidden object can still be picked, whereas the engine's
			// colour readback returns whichever object covers the touched pixel.
			double distance = Math.hypot(window[0] - mX, height - window[1] - mY);
			if (distance <= best) {
				best = distance;
				picked = object;
			}
		}
		if (picked != null && mListener != null) mListener.onObjectPicked(picked);
	}
}
