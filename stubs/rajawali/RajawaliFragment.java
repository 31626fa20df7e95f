/*
 * Stand-in for the 3D engine's fragment (no registry serves the engine): it makes the GL surface
 * in onCreate; the subclass builds mLayout and hands the surface its renderer.
 */
package rajawali;

import android.app.Fragment;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.widget.FrameLayout;

public class RajawaliFragment extends Fragment {

	protected FrameLayout mLayout;
	protected RajawaliSurfaceView mSurfaceView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSurfaceView = new RajawaliSurfaceView(getActivity());
	}

	protected void setGLBackgroundTransparent(boolean transparent) {
		// The engine's fragment also sets an EGL config chooser here.
		if (transparent) mSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
	}
}
