/*
 * Stand-in for the 3D engine's camera (no registry serves the engine). It looks down its -Z axis
 * with +Y up. Its view rotation is either the rotation matrix it is handed (world to camera) or
 * the inverse of its orientation quaternion (camera to world); the projection is a perspective
 * with a vertical field of view, made from the current planes and field of view when asked for.
 */
package rajawali;

import rajawali.math.Matrix4;
import rajawali.math.Quaternion;
import rajawali.math.vector.Vector3;

public class Camera {

	private final Vector3 mPosition = new Vector3();
	private final Quaternion mOrientation = new Quaternion();
	private Matrix4 mRotationMatrix = new Matrix4();
	private boolean mUseRotationMatrix;
	private double mNearPlane = 1, mFarPlane = 120, mFieldOfView = 45;
	private int mWidth = 1, mHeight = 1;

	public void setPosition(double x, double y, double z) {
		mPosition.setAll(x, y, z);
	}

	public double getX() {
		return mPosition.x;
	}

	public void setX(double x) {
		mPosition.x = x;
	}

	public void setZ(double z) {
		mPosition.z = z;
	}

	public void setNearPlane(double nearPlane) {
		mNearPlane = nearPlane;
	}

	public double getFarPlane() {
		return mFarPlane;
	}

	public void setFarPlane(double farPlane) {
		mFarPlane = farPlane;
	}

	/** The vertical field of view, in degrees. */
	public void setFieldOfView(double fieldOfView) {
		mFieldOfView = fieldOfView;
	}

	public void setProjectionMatrix(int width, int height) {
		// Only the size is stored here, whereas the engine's camera builds its projection matrix
		// in this call. So later plane or field-of-view changes reach getProjectionMatrix only in
		// this stub.
		mWidth = width;
		mHeight = height;
	}

	public Matrix4 getProjectionMatrix() {
		double f = 1 / Math.tan(Math.toRadians(mFieldOfView) / 2), depth = mNearPlane - mFarPlane;
		double[] m = new double[16];
		m[0] = f * mHeight / mWidth;
		m[5] = f;
		m[10] = (mFarPlane + mNearPlane) / depth;
		m[11] = -1;
		m[14] = 2 * mFarPlane * mNearPlane / depth;
		return new Matrix4(m);
	}

	public void setUseRotationMatrix(boolean useRotationMatrix) {
		mUseRotationMatrix = useRotationMatrix;
	}

	public void setRotationMatrix(Matrix4 rotationMatrix) {
		mRotationMatrix = rotationMatrix;
	}

	public void setOrientation(Quaternion orientation) {
		mOrientation.setAll(orientation);
	}

	/** The view rotation, then the camera's position moved to the origin. */
	public Matrix4 getViewMatrix() {
		double[] m = new double[16];
		if (mUseRotationMatrix) {
			double[] r = mRotationMatrix.getDoubleValues();
			for (int column = 0; column < 3; column++) System.arraycopy(r, column * 4, m, column * 4, 3);
		} else {
			// The transpose of the orientation's rotation: element (row, column) is its (column, row).
			double w = mOrientation.w, x = mOrientation.x, y = mOrientation.y, z = mOrientation.z;
			m[0] = 1 - 2 * (y * y + z * z);
			m[4] = 2 * (x * y + w * z);
			m[8] = 2 * (x * z - w * y);
			m[1] = 2 * (x * y - w * z);
			m[5] = 1 - 2 * (x * x + z * z);
			m[9] = 2 * (y * z + w * x);
			m[2] = 2 * (x * z + w * y);
			m[6] = 2 * (y * z - w * x);
			m[10] = 1 - 2 * (x * x + y * y);
		}
		for (int row = 0; row < 3; row++) {
			m[12 + row] = -(m[row] * mPosition.x + m[4 + row] * mPosition.y + m[8 + row] * mPosition.z);
		}
		m[15] = 1;
		return new Matrix4(m);
	}
}
