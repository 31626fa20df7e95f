/*
 * Stand-in for the 3D engine's 4x4 matrix (no registry serves the engine): 16 doubles in OpenGL
 * column-major order, element (row, column) at [column * 4 + row].
 */
package rajawali.math;

import rajawali.math.vector.Vector3;

public class Matrix4 {

	private final double[] mValues = new double[16];

	/** The identity. */
	public Matrix4() {
		mValues[0] = mValues[5] = mValues[10] = mValues[15] = 1;
	}

	/** Takes the 16 values in the order they come, read as column-major. */
	public Matrix4(float[] values) {
		for (int i = 0; i < 16; i++) mValues[i] = values[i];
	}

	/** Takes a copy of the 16 column-major values. */
	public Matrix4(double[] values) {
		System.arraycopy(values, 0, mValues, 0, 16);
	}

	/** The backing array itself. */
	public double[] getDoubleValues() {
		return mValues;
	}

	/** This = this × other. */
	public Matrix4 multiply(Matrix4 other) {
		double[] a = mValues.clone(), b = other.mValues;
		for (int column = 0; column < 4; column++) {
			for (int row = 0; row < 4; row++) {
				double sum = 0;
				for (int k = 0; k < 4; k++) sum += a[k * 4 + row] * b[column * 4 + k];
				mValues[column * 4 + row] = sum;
			}
		}
		return this;
	}

	/**
	 * Multiplies this matrix by a rotation about the axis. The engine's angles turn against the
	 * right-hand rule: a positive angle about X takes +Y toward -Z.
	 */
	public Matrix4 rotate(Vector3.Axis axis, double degrees) {
		double radians = Math.toRadians(-degrees), c = Math.cos(radians), s = Math.sin(radians);
		int i = axis == Vector3.Axis.X ? 1 : axis == Vector3.Axis.Y ? 2 : 0;
		int j = axis == Vector3.Axis.X ? 2 : axis == Vector3.Axis.Y ? 0 : 1;
		Matrix4 rotation = new Matrix4();
		rotation.mValues[i * 4 + i] = c;
		rotation.mValues[j * 4 + j] = c;
		rotation.mValues[i * 4 + j] = s;
		rotation.mValues[j * 4 + i] = -s;
		return multiply(rotation);
	}
}
