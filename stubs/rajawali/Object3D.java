/* Stand-in for the 3D engine's scene object (no registry serves the engine): position, scale, visibility, material. */
package rajawali;

import rajawali.materials.Material;
import rajawali.math.vector.Vector3;

public class Object3D {

	private final Vector3 mPosition = new Vector3();
	private final Vector3 mScale = new Vector3().setAll(1, 1, 1);
	private boolean mVisible = true;
	private boolean mDestroyed;
	private Material mMaterial;

	public Vector3 getPosition() {
		return mPosition;
	}

	public void setPosition(double x, double y, double z) {
		mPosition.setAll(x, y, z);
	}

	public void setX(double x) {
		mPosition.x = x;
	}

	public Vector3 getScale() {
		return mScale;
	}

	public void setScale(double scale) {
		mScale.setAll(scale, scale, scale);
	}

	public void setScaleX(double scaleX) {
		mScale.x = scaleX;
	}

	public boolean isVisible() {
		return mVisible;
	}

	public void setVisible(boolean visible) {
		mVisible = visible;
	}

	public Material getMaterial() {
		return mMaterial;
	}

	public void setMaterial(Material material) {
		mMaterial = material;
	}

	/** Releases the object; nothing is held on a GPU here, so it is only marked. */
	public void destroy() {
		mDestroyed = true;
	}

	public boolean isDestroyed() {
		return mDestroyed;
	}
}
