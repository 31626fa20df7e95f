/* Stand-in for the 3D engine's scene (no registry serves the engine): its children and its current camera. */
package rajawali.scene;

import java.util.ArrayList;
import java.util.List;

import rajawali.Camera;
import rajawali.Object3D;
import rajawali.renderer.RajawaliRenderer;

public class RajawaliScene {

	private final List<Object3D> mChildren = new ArrayList<Object3D>();
	private Camera mCamera = new Camera();

	/**
	 * This stub ignores the renderer argument, whereas the engine's scene keeps it.
	 */
	public RajawaliScene(RajawaliRenderer renderer) {
	}

	public boolean addChild(Object3D child) {
		return mChildren.add(child);
	}

	public boolean removeChild(Object3D child) {
		return mChildren.remove(child);
	}

	public boolean hasChild(Object3D child) {
		return mChildren.contains(child);
	}

	public Camera getCamera() {
		return mCamera;
	}

	public void switchCamera(Camera camera) {
		mCamera = camera;
	}
}
