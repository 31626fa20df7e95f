/* Stand-in for the 3D engine's quaternion (no registry serves the engine): w + xi + yj + zk. */
package rajawali.math;

import rajawali.math.vector.Vector3;

public class Quaternion {

	public double w = 1, x, y, z;

	public Quaternion setAll(Quaternion other) {
		w = other.w;
		x = other.x;
		y = other.y;
		z = other.z;
		return this;
	}

	/** The rotation that Matrix4.rotate multiplies by for the same axis and angle. */
	public Quaternion fromAngleAxis(Vector3.Axis axis, double degrees) {
		double half = Math.toRadians(-degrees) / 2, s = Math.sin(half);
		w = Math.cos(half);
		x = axis == Vector3.Axis.X ? s : 0;
		y = axis == Vector3.Axis.Y ? s : 0;
		z = axis == Vector3.Axis.Z ? s : 0;
		return this;
	}

	/** This = this × other. */
	public Quaternion multiply(Quaternion o) {
		double nw = w * o.w - x * o.x - y * o.y - z * o.z;
		double nx = w * o.x + x * o.w + y * o.z - z * o.y;
		double ny = w * o.y - x * o.z + y * o.w + z * o.x;
		double nz = w * o.z + x * o.y - y * o.x + z * o.w;
		w = nw;
		x = nx;
		y = ny;
		z = nz;
		return this;
	}

	/** The rotation held in the upper 3x3 of the matrix. */
	public Quaternion fromMatrix(Matrix4 matrix) {
		double[] m = matrix.getDoubleValues();
		double m00 = m[0], m11 = m[5], m22 = m[10], trace = m00 + m11 + m22;
		if (trace > 0) {
			double s = Math.sqrt(trace + 1) * 2;
			w = s / 4;
			x = (m[6] - m[9]) / s;
			y = (m[8] - m[2]) / s;
			z = (m[1] - m[4]) / s;
		} else if (m00 > m11 && m00 > m22) {
			double s = Math.sqrt(1 + m00 - m11 - m22) * 2;
			w = (m[6] - m[9]) / s;
			x = s / 4;
			y = (m[4] + m[1]) / s;
			z = (m[8] + m[2]) / s;
		} else if (m11 > m22) {
			double s = Math.sqrt(1 + m11 - m00 - m22) * 2;
			w = (m[8] - m[2]) / s;
			x = (m[4] + m[1]) / s;
			y = s / 4;
			z = (m[9] + m[6]) / s;
		} else {
			double s = Math.sqrt(1 + m22 - m00 - m11) * 2;
			w = (m[1] - m[4]) / s;
			x = (m[8] + m[2]) / s;
			y = (m[9] + m[6]) / s;
			z = s / 4;
		}
		return this;
	}
}
