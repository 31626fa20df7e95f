/*
 * Stand-in for the 3D engine's renderer (no registry serves the engine, and there is no GL here).
 * The surface calls it as GLSurfaceView would: initScene runs once, the first time the surface
 * size is known, after the size is stored and the current camera's projection set; each frame
 * calls onRender with the seconds since the last one. Rendering draws nothing; it answers the
 * pickers' waiting requests with the current camera.
 */
package rajawali.renderer;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import rajawali.Camera;
import rajawali.RajawaliSurfaceView;
import rajawali.materials.MaterialManager;
import rajawali.scene.RajawaliScene;
import rajawali.util.ObjectColorPicker;

public class RajawaliRenderer implements GLSurfaceView.Renderer {

	protected Context mContext;
	protected MaterialManager mMaterialManager = new MaterialManager();
	protected int mViewportWidth, mViewportHeight;

	private final List<RajawaliScene> mScenes = new ArrayList<RajawaliScene>();
	private final List<RenderTarget> mRenderTargets = new ArrayList<RenderTarget>();
	private final List<ObjectColorPicker> mPickers = new ArrayList<ObjectColorPicker>();
	private RajawaliScene mCurrentScene;
	private RenderTarget mRenderTarget;
	private RajawaliSurfaceView mSurfaceView;
	/**
	 * This stub only stores the frame rate and nothing reads it, so frames come at whatever pace
	 * the surface draws them, whereas the engine uses it to time its requests for new frames.
	 */
	private double mFrameRate = 60;
	private boolean mSceneInitialized;
	private long mLastFrameNanos;

	public RajawaliRenderer(Context context) {
		mContext = context;
		mCurrentScene = new RajawaliScene(this);
		mScenes.add(mCurrentScene);
	}

	public Context getContext() {
		return mContext;
	}

	public void setFrameRate(double frameRate) {
		mFrameRate = frameRate;
	}

	public double getFrameRate() {
		return mFrameRate;
	}

	public void setSurfaceView(RajawaliSurfaceView surfaceView) {
		mSurfaceView = surfaceView;
	}

	public RajawaliScene getCurrentScene() {
		return mCurrentScene;
	}

	public Camera getCurrentCamera() {
		return mCurrentScene.getCamera();
	}

	public void addScene(RajawaliScene scene) {
		mScenes.add(scene);
	}

	public void switchSceneDirect(RajawaliScene scene) {
		mCurrentScene = scene;
	}

	public void addRenderTarget(RenderTarget renderTarget) {
		mRenderTargets.add(renderTarget);
	}

	/** Null renders to the screen. */
	public void setRenderTarget(RenderTarget renderTarget) {
		// This stub only stores the target and nothing reads it, so nothing is ever drawn into its
		// texture, whereas the engine renders the scene into the target that is set.
		mRenderTarget = renderTarget;
	}

	/** Called by each ObjectColorPicker made for this renderer. */
	public void addPicker(ObjectColorPicker picker) {
		mPickers.add(picker);
	}

	public void initScene() {
	}

	/** Renders the current scene with its camera. */
	public void render(double deltaTime) {
		for (ObjectColorPicker picker : mPickers) picker.pick(getCurrentCamera(), mViewportWidth, mViewportHeight);
	}

	protected void onRender(double deltaTime) {
		render(deltaTime);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mLastFrameNanos = 0;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mViewportWidth = width;
		mViewportHeight = height;
		getCurrentCamera().setProjectionMatrix(width, height);
		if (!mSceneInitialized) {
			mSceneInitialized = true;
			initScene();
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		long now = System.nanoTime();
		double deltaTime = mLastFrameNanos == 0 ? 0 : (now - mLastFrameNanos) / 1e9;
		mLastFrameNanos = now;
		onRender(deltaTime);
	}

	/** Nothing is held on a GPU here. */
	public void onSurfaceDestroyed() {
	}
}
