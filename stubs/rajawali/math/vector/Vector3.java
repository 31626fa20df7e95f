/* Stand-in for the 3D engine's vector (no registry serves the engine): three public components. */
package rajawali.math.vector;

public class Vector3 {

	public enum Axis { X, Y, Z }

	public double x, y, z;

	public Vector3 setAll(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	public Vector3 setAll(Vector3 other) {
		return setAll(other.x, other.y, other.z);
	}
}
