/*
 * Stand-in for the 3D engine's GL surface (no registry serves the engine, and no GL thread may
 * start here): it drives its renderer itself on the UI thread. Once attached and laid out it calls
 * onSurfaceCreated, onSurfaceChanged(width, height), then onDrawFrame at the renderer's frame rate
 * while it stays attached.
 */
package rajawali;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

import rajawali.renderer.RajawaliRenderer;

public class RajawaliSurfaceView extends SurfaceView {

	private GLSurfaceView.Renderer mRenderer;
	private boolean mCreated, mSizeChanged, mRunning;

	/** A frame, run after layout as a GL thread would: a new size first, then the drawing. */
	private final Runnable mFrame = new Runnable() {
		@Override
		public void run() {
			if (!mRunning) return;
			if (mSizeChanged) {
				mSizeChanged = false;
				if (!mCreated) {
					mCreated = true;
					// GL10 and EGLConfig are null here; GLSurfaceView passes live ones.
					mRenderer.onSurfaceCreated(null, null);
				}
				mRenderer.onSurfaceChanged(null, getWidth(), getHeight());
			}
			mRenderer.onDrawFrame(null);
			postDelayed(this, frameDelayMillis());
		}
	};

	public RajawaliSurfaceView(Context context) {
		super(context);
	}

	public void setRenderer(GLSurfaceView.Renderer renderer) {
		// Only stored; GLSurfaceView's setRenderer starts the GL thread and rejects a second call.
		mRenderer = renderer;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mRenderer == null || getWidth() == 0 || getHeight() == 0) return;
		if (changed || !mCreated) mSizeChanged = true;
		if (!mRunning) {
			mRunning = true;
			post(mFrame);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		mRunning = false;
		removeCallbacks(mFrame);
		super.onDetachedFromWindow();
	}

	private long frameDelayMillis() {
		double rate = mRenderer instanceof RajawaliRenderer ? ((RajawaliRenderer) mRenderer).getFrameRate() : 60;
		return Math.max(1, Math.round(1000 / rate));
	}
}
