/* Stand-in for the 3D engine's GLU helper (no registry serves the engine): projection to window coordinates. */
package rajawali.util;

public class GLU {

	/**
	 * clip = projection × model × (x, y, z, 1), divided by its w; window x and y follow the
	 * viewport (x, y, width, height) with y growing upward, and depth = (ndcZ + 1) / 2, so a point
	 * behind the camera or past the far plane gets a depth above 1. Returns 0 when w is 0.
	 */
	public static int gluProject(double objX, double objY, double objZ, double[] model, int modelOffset,
			double[] project, int projectOffset, int[] view, int viewOffset, double[] win, int winOffset) {
		double[] in = { objX, objY, objZ, 1 }, eye = new double[4], clip = new double[4];
		transform(model, modelOffset, in, eye);
		transform(project, projectOffset, eye, clip);
		if (clip[3] == 0) return 0;
		win[winOffset] = view[viewOffset] + view[viewOffset + 2] * (clip[0] / clip[3] + 1) / 2;
		win[winOffset + 1] = view[viewOffset + 1] + view[viewOffset + 3] * (clip[1] / clip[3] + 1) / 2;
		win[winOffset + 2] = (clip[2] / clip[3] + 1) / 2;
		return 1;
	}

	private static void transform(double[] m, int offset, double[] in, double[] out) {
		for (int row = 0; row < 4; row++) {
			out[row] = 0;
			for (int k = 0; k < 4; k++) out[row] += m[offset + k * 4 + row] * in[k];
		}
	}
}
