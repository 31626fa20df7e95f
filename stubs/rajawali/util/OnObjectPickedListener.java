/* Stand-in for the 3D engine's picking callback (no registry serves the engine). */
package rajawali.util;

import rajawali.Object3D;

public interface OnObjectPickedListener {
	void onObjectPicked(Object3D object);
}
