/* Stand-in for the 3D engine's full-screen quad (no registry serves the engine). */
package rajawali.primitives;

import rajawali.Object3D;

/**
 * Empty in this stub, whereas the engine's ScreenQuad builds a quad mesh covering the screen.
 */
public class ScreenQuad extends Object3D {
}
