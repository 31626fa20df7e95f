/*
 * Renders an AR geo scene as a side-by-side stereo pair. Each frame the current scene is drawn
 * twice into off-screen render targets, from two cameras set apart by the pupil distance, and then
 * a second scene of two half-width textured quads draws both targets to the window. The
 * orientation copied in refreshMatrices reaches onRender through a lock-guarded quaternion.
 * Touches queued by getObjectAt run on the render thread inside onRender. Widget views are wrapped
 * in stereo layouts on the UI thread and stacked by distance in handleZOrder.
 */
package net.jalvatec.arrakis.argeo;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import java.util.Collections;

import javax.microedition.khronos.opengles.GL10;

import net.jalvatec.argeo.AREntities;
import net.jalvatec.argeo.AREntity;
import net.jalvatec.argeo.ARGeoRenderer;
import net.jalvatec.arrakis.layout.StereoGroup;
import net.jalvatec.arrakis.layout.StereoLayout;

import rajawali.Camera;
import rajawali.Object3D;
import rajawali.materials.Material;
import rajawali.materials.textures.ATexture;
import rajawali.math.Quaternion;
import rajawali.math.vector.Vector3;
import rajawali.primitives.ScreenQuad;
import rajawali.renderer.RenderTarget;
import rajawali.scene.RajawaliScene;
import rajawali.util.ObjectColorPicker;

public class ARGeoMoverioStereoRenderer extends ARGeoRenderer {
        private String TAG = "ARGeoMoverioStereoRenderer";
        protected RajawaliScene mUserScene;
        private RajawaliScene mSideBySideScene;
        private ScreenQuad mLeftQuad, mRightQuad;
        private Material mLeftQuadMaterial, mRightQuadMaterial;
        private Camera mUserCamera, mCameraLeft, mCameraRight;
        /**
         * Orientation given to both eye cameras each frame; its writers hold
         * mCameraOrientationLock.
         */
        private Quaternion mCameraOrientation = new Quaternion();
        /**
         * Reused by setSensorOrientation so that each call allocates nothing.
         */
        private Quaternion mScratchQuaternion1 = new Quaternion();
        private Quaternion mScratchQuaternion2 = new Quaternion();
        private final Object mCameraOrientationLock = new Object();
	/**
	 * Each eye camera sits at half of this on either side, so 0.064 puts them at x = -0.032 and x
	 * = +0.032.
	 */
	private float mPupilDistance = 0.064f;
        private RenderTarget mLeftRenderTarget;
        private RenderTarget mRightRenderTarget;
        /**
         * Set in initScene to the full mViewportWidth and used as the width of each eye target and
         * eye projection.
         */
        private int mViewportWidthHalf;
        
        private ObjectColorPicker mPicker;

	/**
	 * Set when a pick ran at the start of onRender, which lets the same request be replayed after
	 * the left-eye pass; onObjectPicked and the end of that step clear it.
	 */
	private boolean mObjectPickrRequested = false;
	/**
	 * Pending pick, written by getObjectAt and taken by onRender, both holding this renderer's
	 * monitor; a newer touch replaces one not yet taken.
	 */
	private Runnable mObjectPickerRequest;

        public ARGeoMoverioStereoRenderer(Context context) {
                super(context);
                mContext = context;
                setFrameRate(60);
        }

        public ARGeoMoverioStereoRenderer(Context context, float pupilDistance) {
                this(context);
                // The cameras do not exist yet, so only the field is stored here; initScene
                // applies it through setPupilDistance.
                mPupilDistance = pupilDistance;
        }

        @Override
        public void initScene() {
                mPicker = new ObjectColorPicker(this);
                // Picks therefore come back to this renderer's onObjectPicked.
                mPicker.setOnObjectPickedListener(this);

                mUserScene = getCurrentScene();
                mUserCamera = getCurrentCamera();
                // Both eye cameras get the same near plane and field of view below, and
                // setPupilDistance gives them the same z of -0.15.
                mUserCamera.setNearPlane(0.01f);
                mUserCamera.setFieldOfView(12.0d);
                mUserCamera.setZ(-0.15f);

                // The listener is called, the matrices refreshed and the entities added before
                // initialization handled only when a listener is registered.
                getARGeoFragment().data.initialized = true;
		if (getARGeoFragment().getOnARGeoInitializedListener() != null) {
			getARGeoFragment().getOnARGeoInitializedListener().onARGeoInitialized(getARGeoFragment());
			refreshMatrices();
			super.handleAREntities(); // Handle entities added before initialization
                }

                mCameraLeft = new Camera();
                mCameraLeft.setNearPlane(0.01f);
                mCameraLeft.setFieldOfView(12.0d);
                // The far plane is copied from the user camera, so the eyes clip at the same
                // depth.
                mCameraLeft.setFarPlane(getCurrentCamera().getFarPlane());

                mCameraRight = new Camera();
                mCameraRight.setNearPlane(0.01f);
                mCameraRight.setFieldOfView(12.0d);
                mCameraRight.setFarPlane(getCurrentCamera().getFarPlane());

                // The cameras now exist, so they can be placed at plus and minus half the pupil
                // distance.
                setPupilDistance(mPupilDistance);

                mLeftQuadMaterial = new Material();
                // Colour influence 0 makes the quad show the render-target texture added below
                // rather than the material colour.
                mLeftQuadMaterial.setColorInfluence(0f);

                mRightQuadMaterial = new Material();
                mRightQuadMaterial.setColorInfluence(0f);

                mSideBySideScene = new RajawaliScene(this);
                mLeftQuad = new ScreenQuad();
                // Half width and shifted left by a quarter, so the quad covers the left half of
                // the window; the right quad mirrors this at +0.25.
                mLeftQuad.setScaleX(0.5);
                mLeftQuad.setX(-.25);
                mLeftQuad.setMaterial(mLeftQuadMaterial);
                mSideBySideScene.addChild(mLeftQuad);
                mRightQuad = new ScreenQuad();
                mRightQuad.setScaleX(0.5);
                mRightQuad.setX(.25);
                mRightQuad.setMaterial(mRightQuadMaterial);
                mSideBySideScene.addChild(mRightQuad);
                // Registered here so that onRender can switch to it for the composite pass.
                addScene(mSideBySideScene);

                // Each eye is rendered at the full viewport width and then drawn into half the
                // window by its quad.
                mViewportWidthHalf = mViewportWidth;

                // Render targets use the visible display height
                Rect rectangle = new Rect();
                Window window = getARGeoFragment().getActivity().getWindow();
                window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
                // The bottom edge of the visible frame is used as its height; a frame spanning 0
                // to 540 gives 540.
                int realScreenHeight = rectangle.bottom;

                mLeftRenderTarget = new RenderTarget("sbsLeftRT", mViewportWidthHalf, realScreenHeight);
                // Not fullscreen, so the sizes given here are used.
                mLeftRenderTarget.setFullscreen(false);
                mRightRenderTarget = new RenderTarget("sbsRightRT", mViewportWidthHalf, realScreenHeight);
                mRightRenderTarget.setFullscreen(false);

                // Aspect is the eye width over the viewport height, not over the target height.
                mCameraLeft.setProjectionMatrix(mViewportWidthHalf, mViewportHeight);
                mCameraRight.setProjectionMatrix(mViewportWidthHalf, mViewportHeight);
                addRenderTarget(mLeftRenderTarget);
                addRenderTarget(mRightRenderTarget);

                try {
                        // If this throws, the trace is printed and the quads stay without
                        // textures.
                        mLeftQuadMaterial.addTexture(mLeftRenderTarget.getTexture());
                        mRightQuadMaterial.addTexture(mRightRenderTarget.getTexture());
                } catch (ATexture.TextureException e) {
                        e.printStackTrace();
                }
        }

        @Override
        protected void refreshMatrices() {
                // The rotation is copied under the lock for onRender's eye cameras. The user
                // camera, which is not used for the stereo passes, supplies the matrices published
                // to the fragment.
                setCameraOrientation(getARGeoFragment().data.rotationQuaternion);
		// Full viewport, because the user camera's projection spans the whole window.
		GLES20.glViewport(0,0,mViewportWidth,mViewportHeight);
                mUserCamera.setProjectionMatrix(mViewportWidth, mViewportHeight);
                mUserCamera.setOrientation(getARGeoFragment().data.rotationQuaternion);
		getARGeoFragment().data.viewMatrix = mUserCamera.getViewMatrix();
                getARGeoFragment().data.projectionMatrix = mUserCamera.getProjectionMatrix();
        }

        @Override
	public void onDrawFrame(GL10 glUnused) {
                super.onDrawFrame(glUnused);
        }

        @Override
	public synchronized void getObjectAt(final float x, final float y) {
		// Maps a touch on either half onto the full-width eye target: with a width of 960, x = 300
		// gives 600, and x = 600 gives 1200 - 960 = 240.
		if (x < mViewportWidth/2) {
			mObjectPickerRequest = new Runnable() {
				@Override
				public void run() {
					mPicker.getObjectAt(x*2,y); // Will be done in the onRender() method to avoid concurrent execution
				}
			};
		} else {
			mObjectPickerRequest = new Runnable() {
				@Override
				public void run() {
					mPicker.getObjectAt(x*2 - mViewportWidth,y); // Will be done in the onRender() method to avoid concurrent execution
				}
			};
		}
	}

	@Override
	public void onObjectPicked(Object3D object) {
		// If this runs before onRender's check after the left-eye pass, clearing the flag stops
		// the request from being run a second time.
		mObjectPickrRequested = false;
		super.onObjectPicked(object);
	}

	@Override
        protected void handleNewARWidget(final AREntity arEntity) {
                // The view is read on the calling thread; the layout work that follows runs on the
                // UI thread.
                final View arWidgetView = arEntity.getARWidget().getView();
                getARGeoFragment().getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                                // Kept hidden and parked off-screen until the positioning code
                                // moves it.
                                arWidgetView.setVisibility(View.INVISIBLE); //Prevents a view which hasn't been moved from being rendered
                                addChildInZOrderList(arEntity);
                                // Each widget gets its own full-size StereoLayout, which
                                // handleRemovingQueue and handleZOrder later reach as the view's
                                // parent.
                                StereoLayout stereoLayout = new StereoLayout(getContext());
                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                                stereoLayout.setLayoutParams(params);
                                stereoLayout.setAutoPadding(false);
                                stereoLayout.setClipChildren(false);
                                stereoLayout.addView(arWidgetView);
                                arWidgetView.setX(-5000); //Set views off-screen until they will be moved
                                arWidgetView.setY(-5000); //Set views off-screen until they will be moved
                                ((ARGeoMoverioStereoFragment)getARGeoFragment()).stereoGroup.addView(stereoLayout); // Add the stereo layout to the fragment's stereo group

                                // Preventing watermark removal
                                try {
                                        ((StereoGroup)((ARGeoMoverioStereoFragment) getARGeoFragment()).watermark.getParent().getParent()).bringToFront();
                                        // If the watermark is not shown, or any step above throws,
                                        // a NullPointerException is thrown on the UI thread.
                                        if (!((ARGeoMoverioStereoFragment) getARGeoFragment()).watermark.isShown()) {
                                                throw new Exception("Watermark removing attempt detected");
                                        }
                                } catch (Exception e) {
                                        throw new NullPointerException("Watermark removing attempt detected");
                                }

                        }
                });
                // Runs at once on this thread, so the posted UI work may not yet have put the
                // entity into the z-order list when it is checked.
                handleZOrder();
                // Marked as rendered before the posted UI work has run.
                arEntity.setARWidgetRendered(true);
        }

        @Override
        protected void handleNewObject3D(AREntity arEntity) {
                getCurrentScene().addChild(arEntity.getObject3D());
                // Registration lets the colour picker return this object.
                mPicker.registerObject(arEntity.getObject3D());
                arEntity.setObject3DRendered(true);
        }

        @Override
        protected void handleRemovingQueue(AREntities arEntities) {
                // The 3D object is detached on this thread at once, and the widget's layout is
                // removed later on the UI thread.
                for(int i = 0; i < arEntities.getRemovingQueue().size(); i++) {
                        final AREntity arEntity = arEntities.getRemovingQueue().get(i);

                        arEntity.setObject3DRendered(false);
                        if (arEntity.getObject3D() != null) {
                                mPicker.unregisterObject(arEntity.getObject3D());
                                getCurrentScene().removeChild(arEntity.getObject3D());
                                // Textures are unbound before the object is destroyed.
                                if(arEntity.getObject3D().getMaterial() != null) {
                                        arEntity.getObject3D().getMaterial().unbindTextures();
                                }
                                arEntity.getObject3D().destroy(); //Won't be redrawn
                        }
                        arEntity.setARWidgetRendered(false);

                        getARGeoFragment().getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                        removeChildInZOrderList(arEntity);
                                        // The view's parent is the StereoLayout created in
                                        // handleNewARWidget, and removing it takes the widget with
                                        // it.
                                        if (arEntity.getARWidget() != null) ((ARGeoMoverioStereoFragment) getARGeoFragment()).stereoGroup.removeView(((StereoLayout) arEntity.getARWidget().getView().getParent()));
                                }
                        });
                }
                if (arEntities.getRemovingQueue().size() > 0) {
                        // Each posted runnable keeps its own entity, so clearing the queue here
                        // does not affect removals still waiting on the UI thread.
                        arEntities.getRemovingQueue().clear();
                }
        }

        @Override
        protected void onRender(double deltaTime) {
                // Refresh mUserScene (the current scene may have changed):
                mUserScene = getCurrentScene();
		// A pick request lives for one frame. It is taken at the start, so a touch during the frame
		// waits for the next one; it is run before the left-eye render, may run again after it,
		// and is then discarded.
		final Runnable objectPickerRequest;
		// Taken and reset under the same monitor as getObjectAt, so a request is never lost
		// between the read and the reset.
		synchronized (this) {
			objectPickerRequest = mObjectPickerRequest;
			mObjectPickerRequest = null;
		}
		if (objectPickerRequest != null) {
			objectPickerRequest.run(); // Determines whether any object of the current scene is clicked
			mObjectPickrRequested = true;
		}

                // Left-eye pass: the user scene is drawn through the left camera into the left
                // target.
                setRenderTarget(mLeftRenderTarget);

                getCurrentScene().switchCamera(mCameraLeft);
                // The viewport set here stays in force for the right-eye pass.
                GLES20.glViewport(0,0,mViewportWidthHalf,mViewportHeight);
                mCameraLeft.setProjectionMatrix(mViewportWidthHalf, mViewportHeight);
                mCameraLeft.setOrientation(mCameraOrientation);
                render(deltaTime);

		// Check if any object was touched in the left eye:
		if (mObjectPickrRequested && objectPickerRequest != null) {
			objectPickerRequest.run();
		}
		// Reset, so that a pick is never replayed in a later frame.
		mObjectPickrRequested = false;

                // Right-eye pass, with the same orientation from the right camera's position.
                setRenderTarget(mRightRenderTarget);

                getCurrentScene().switchCamera(mCameraRight);
                mCameraRight.setProjectionMatrix(mViewportWidthHalf, mViewportHeight);
                mCameraRight.setOrientation(mCameraOrientation);
                render(deltaTime);

                // Draw to the main window again
                switchSceneDirect(mSideBySideScene);
                // Composite pass: a null target draws the two quads to the window at full size.
                GLES20.glViewport(0,0,mViewportWidth,mViewportHeight);
                setRenderTarget(null);
                render(deltaTime);

                // The user scene is restored so that entity handling and the next frame find it
                // current.
                switchSceneDirect(mUserScene);
        }

        /**
         * Components are copied, so later changes to the caller's quaternion take effect only at
         * the next call.
         */
        private void setCameraOrientation(Quaternion cameraOrientation) {
                synchronized (mCameraOrientationLock) {
                        mCameraOrientation.setAll(cameraOrientation);
                }
        }

        @SuppressWarnings("unused")
        private void setSensorOrientation(float[] quaternion) {
                synchronized (mCameraOrientationLock) {
                        mCameraOrientation.x = quaternion[1];
                        mCameraOrientation.y = quaternion[2];
                        mCameraOrientation.z = quaternion[3];
                        mCameraOrientation.w = quaternion[0];
                        mScratchQuaternion1.fromAngleAxis(Vector3.Axis.X, -90);
                        mScratchQuaternion1.multiply(mCameraOrientation);
                        mScratchQuaternion2.fromAngleAxis(Vector3.Axis.Z, -90);
                        mScratchQuaternion1.multiply(mScratchQuaternion2);
                        mCameraOrientation.setAll(mScratchQuaternion1);
                }
        }

        /**
         * The stored float is widened to double.
         */
        public double getPupilDistance() {
                return mPupilDistance;
        }

        /**
         * Before initScene the cameras are null and only the field changes; a value of 0.064 puts
         * the eyes at x = -0.032 and x = +0.032, both at z = -0.15.
         */
        public void setPupilDistance(float pupilDistance) {
                mPupilDistance = pupilDistance;
                if (mCameraLeft != null) {
                        mCameraLeft.setX(-pupilDistance/2);
                        mCameraLeft.setZ(-0.15f);
                }
                if (mCameraRight != null) {
                        mCameraRight.setX(pupilDistance/2);
                        mCameraRight.setZ(-0.15f);
                }
        }

        @Override
	protected void handleZOrder() {
		// Held like every other use of the list, which the UI thread changes and reads.
		synchronized (childrenZOrderList) {
			try {
				boolean isOrdered = true;

				// Sorts only when some adjacent pair has a smaller raw distance first, so an already
				// ordered (away->closer) list costs no UI work.
				for (int i = 0; i < childrenZOrderList.size() - 1; i++) {
					// An ordered list has raw distances that never rise from one entry to the
					// next; the first rise found marks it as unordered.
					if (childrenZOrderList.get(i).getARDistance3dRaw() < childrenZOrderList.get(i + 1).getARDistance3dRaw()) {
						isOrdered = false;
						break;
					}
				}

				if (!isOrdered) {
					Collections.sort(childrenZOrderList); // Sort away->closer
					// The posted runnable locks the list again on the UI thread while it restacks
					// the layouts.
					getARGeoFragment().getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// We have to do it in the UI thread to avoid visual & sizing errors in the adapter
							synchronized (childrenZOrderList) {
								// Each bringToFront puts its layout on top, so walking the list
								// from far to near leaves the closest widget frontmost.
								for (AREntity aREntity : childrenZOrderList) {
									((StereoLayout) aREntity.getARWidget().getView().getParent()).bringToFront();
								}
							}
							((ARGeoMoverioStereoFragment) getARGeoFragment()).notifyZOrderChanged(); // Relocate every child in the adapter
						}
					});
				}
			} catch (Exception e) {
				// Ordering errors are ignored
			}
		}
	}
}
