/*
 * Drives a Rajawali 3D scene and a layer of Android views from the AR entities held by an
 * ARGeoFragment, reading and writing that fragment's shared data. initScene sets up the camera and
 * color picker, marks the data initialized and, if an initialized listener is set, calls it and
 * places entities at once. Each frame draws the scene, calls the render cycle listener, runs and
 * clears the queued runnables, copies the rotation matrix into the camera and reads back the view
 * and projection matrices, then updates entities before clearing the location dirty flag. Entity
 * updates tear down queued removals, add new 3D objects and widgets, and recalculate coordinates.
 * Widget views are ordered by distance through a locked list, and every view change is posted to
 * the UI thread.
 */
package net.jalvatec.argeo;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import rajawali.Object3D;
import rajawali.materials.MaterialManager;
import rajawali.renderer.RajawaliRenderer;
import rajawali.util.ObjectColorPicker;
import rajawali.util.OnObjectPickedListener;

public class ARGeoRenderer extends RajawaliRenderer implements OnObjectPickedListener {
    private String TAG = "ARGeoRenderer";
    /**
     * Every added Object3D is registered here and unregistered on removal; getObjectAt forwards to
     * it, and the hit comes back through onObjectPicked.
     */
    private ObjectColorPicker mPicker;

    private ARGeoFragment mARGeoFragment;
    /**
     * Entities whose widget views have been added to the root view; sorted with AREntity's natural
     * ordering and guarded by its own monitor.
     */
    protected List<AREntity> childrenZOrderList=new ArrayList<AREntity>();
    /**
     * Reset at the start of each handleAREntities pass and set when any entity's coordinates were
     * recalculated, so sorting is checked only after a move.
     */
    protected boolean handleZOrderRequested;

    public ARGeoRenderer(Context context) {
        super(context);
        mContext=context;
        setFrameRate(60);

    }

    public ARGeoFragment getARGeoFragment() {
        return mARGeoFragment;
    }

    public void setARGeoFragment(ARGeoFragment mARGeoFragment) {
        this.mARGeoFragment = mARGeoFragment;
    }

    public MaterialManager getMaterialManager() {
        return mMaterialManager;
    }

    @Override
    public void initScene() {

        // The camera takes its orientation from the rotation matrix that refreshMatrices sets
        // every frame.
        getCurrentCamera().setUseRotationMatrix(true);
        // Geometry closer than 0.1 units to the camera is clipped.
        getCurrentCamera().setNearPlane(.1f);

        mPicker = new ObjectColorPicker(this);
        mPicker.setOnObjectPickedListener(this);

        // The camera sits at the origin, so entity coordinates are relative to the device.
        getCurrentCamera().setPosition(0,0,0);

        // Set before the listener runs, so the listener sees an initialized fragment.
        mARGeoFragment.data.initialized=true;

        // Entities the listener adds are placed right away instead of waiting for the next frame;
        // with no listener this waits for onDrawFrame.
        if (mARGeoFragment.mOnARGeoInitializedListener!=null) {
            mARGeoFragment.mOnARGeoInitializedListener.onARGeoInitialized(mARGeoFragment);
            refreshMatrices();
            handleAREntities();
        }
    }

    @Override
    public void onDrawFrame(GL10 glUnused) {
        // Exceptions from the scene draw are printed and swallowed, so the listener, the queue and
        // the entity updates still run this frame.
        try {
            super.onDrawFrame(glUnused);
        }catch (Exception e) {
            e.printStackTrace();
        }

        if (mARGeoFragment.mOnARGeoRenderCycleListener!=null) {
            mARGeoFragment.mOnARGeoRenderCycleListener.onARGeoRenderCycle(mARGeoFragment);
        }
        if (mARGeoFragment.mRenderCycleRunnableQueue.size()>0) {
            // The size is re-read on each pass, so a runnable queued by another runnable during
            // the loop also runs before the clear.
            for (int i=0; i<mARGeoFragment.mRenderCycleRunnableQueue.size(); i++) {
                mARGeoFragment.mRenderCycleRunnableQueue.get(i).run();
            }
            mARGeoFragment.mRenderCycleRunnableQueue.clear();
        }

        // Runs after the listener and queue, so their changes show in this frame.
        refreshMatrices();
        handleAREntities();

        // Cleared only after the entity pass, so every absolute entity in this frame saw the
        // location change.
        mARGeoFragment.data.locationDirtyFlag=false;
    }

    /**
     * The view matrix depends on the rotation just set, so the order of these calls matters.
     */
    protected void refreshMatrices() {
        getCurrentCamera().setRotationMatrix(mARGeoFragment.data.rotationMatrix);

        mARGeoFragment.data.viewMatrix = getCurrentCamera().getViewMatrix();
        mARGeoFragment.data.projectionMatrix = getCurrentCamera().getProjectionMatrix();
    }

    protected void handleAREntities() {

        handleZOrderRequested=false;

        // Removals go first, so a removed entity is torn down before the list is walked.
        handleRemovingQueue(mARGeoFragment.getAREntities());

        for (int i=0; i<mARGeoFragment.getAREntities().size(); i++) {
            final AREntity arEntity = mARGeoFragment.getAREntities().get(i);
            final Object3D arObject3D = arEntity.getObject3D();
            final ARWidget arWidget = arEntity.getARWidget();

            // The rendered flags make each object and widget get added once; removal clears them.
            if (!arEntity.isObject3DRendered()&&arObject3D!=null) handleNewObject3D(arEntity);
            if (!arEntity.isARWidgetRendered()&&arWidget!=null) handleNewARWidget(arEntity);
            if (arEntity.isVisible()) {
                if (arObject3D!=null) {
                    if (!arObject3D.isVisible()) arObject3D.setVisible(true);
                }
                // Any type other than ENTITY_RELATIVE takes the absolute branch below,
                // recalculating on a device location change or on the entity's own flag.
                if (arEntity.getEntityType()==AREntity.ENTITY_RELATIVE) {
                    // Relative entities recalculate only on their own relative flag, ignoring device
                    // location changes.
                    if (arEntity.arLocationRelativeDirtyFlag) {
                        arEntity.recalculateARRelativeCoordinates();
                        handleZOrderRequested=true;
                        if (arObject3D != null) arEntity.invalidateObject3D();
                    }
                } else if (mARGeoFragment.data.locationDirtyFlag|| arEntity.arLocationAbsoluteDirtyFlag) {
                    arEntity.recalculateARAbsoluteCoordinates();
                    handleZOrderRequested=true;
                    if (arObject3D!=null) arEntity.invalidateObject3D();
                }
                // Screen coordinates are recomputed every frame, even without a location change,
                // because the camera rotation can change each frame.
                if (arWidget!=null) {
                    arEntity.recalculateARScreenCoordinates();
                    arEntity.invalidateARWidget();
                }
            } else {
                // The checks skip redundant calls; each widget setVisibility posts a job to the UI
                // thread.
                if (arWidget!=null) if (arWidget.getVisibility()== View.VISIBLE) arWidget.setVisibility(View.GONE);
                if (arObject3D!=null) if (arObject3D.isVisible()) arObject3D.setVisible(false);
            }
        }
        if (handleZOrderRequested) {
            handleZOrder();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);

        // Only the width and height slots (2 and 3) are written here.
        mARGeoFragment.data.viewport[2]=mViewportWidth;
        mARGeoFragment.data.viewport[3]=mViewportHeight;
    }

    @Override
    public void onObjectPicked(Object3D object) {
        mARGeoFragment.onObjectPicked(object);
    }

    /**
     * Returns nothing; the picked object arrives later through onObjectPicked.
     */
    public void getObjectAt(float x, float y) {
        mPicker.getObjectAt(x,y);
    }

    /**
     * The view is added on the UI thread, but the entity is marked rendered right away on the
     * render thread, so the next frame does not post it a second time.
     */
    protected void handleNewARWidget(final AREntity arEntity) {
        final View arWidgetView = arEntity.getARWidget().getView();
        // View hierarchy changes are allowed only on UI Thread, so we get Activity to run it there
        mARGeoFragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // newly added view should have default GONE visibility, as we control it based on AREntity visibility;
                arWidgetView.setVisibility(View.GONE);
                // adding view to the root view container
                mARGeoFragment.getRootView().addView(arWidgetView);
                // now adding into our internal Z Order handler
                addChildInZOrderList(arEntity);
                // and finally setting it to far distance away from current position to avoid flashing on init stage
                arWidgetView.setX(-5000);
                arWidgetView.setY(-5000);
                // Sorting now places the new view among the others by distance.
                handleZOrder();
            }
        });
        arEntity.setARWidgetRendered(true);
    }

    protected void handleNewObject3D(AREntity arEntity) {
        // Added to the scene and the picker together; handleRemovingQueue undoes both.
        getCurrentScene().addChild(arEntity.getObject3D());
        mPicker.registerObject(arEntity.getObject3D());
        arEntity.setObject3DRendered(true);
    }

    /**
     * For each queued entity, it resets both rendered flags, destroys the 3D object on the render
     * thread and posts the widget removal to the UI thread, then clears the queue.
     */
    protected void handleRemovingQueue(AREntities arEntities) {
        if (arEntities.getRemovingQueue().size()>0) {
            for (int i=0; i<arEntities.getRemovingQueue().size(); i++) {
                final AREntity arEntity = arEntities.getRemovingQueue().get(i);
                arEntity.setObject3DRendered(false);
                if (arEntity.getObject3D() != null) {
                    mPicker.unregisterObject(arEntity.getObject3D());
                    getCurrentScene().removeChild(arEntity.getObject3D());
                    // Textures are unbound before destroy, while the material can still be
                    // reached.
                    if (arEntity.getObject3D().getMaterial()!=null) arEntity.getObject3D().getMaterial().unbindTextures();
                    arEntity.getObject3D().destroy();
                }
                arEntity.setARWidgetRendered(false);
                mARGeoFragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        removeChildInZOrderList(arEntity);
                        if (arEntity.getARWidget()!=null) mARGeoFragment.getRootView().removeView(arEntity.getARWidget().getView());
                    }
                });
            }
            arEntities.getRemovingQueue().clear();
        }
    }

    // The render thread checks and sorts the Z order list while the UI thread adds, removes and
    // raises its entries, so each of them holds the list's lock.
    protected void addChildInZOrderList(AREntity component) {
        synchronized (childrenZOrderList) {
            childrenZOrderList.add(component);
        }
    }

    protected void removeChildInZOrderList(AREntity component) {
        synchronized (childrenZOrderList) {
            childrenZOrderList.remove(component);
        }
    }

    /**
     * Called from the render thread after coordinate changes and from the UI thread when a widget
     * is added.
     */
    protected void handleZOrder() {
        synchronized (childrenZOrderList) {
            boolean needsResorting=false;
            // Descending raw distance (the sorted order, farthest first) counts as sorted; only an
            // increasing adjacent pair triggers the sort and the UI-thread reorder.
            for(int i=0; i<childrenZOrderList.size()-1; i++) {
                if (childrenZOrderList.get(i).getARDistance3dRaw()<childrenZOrderList.get(i+1).getARDistance3dRaw()) {
                    needsResorting=true;
                    break;
                }
            }

            if (needsResorting) {
                Collections.sort(childrenZOrderList);
                // bringToFront moves a view to the top, so walking the list farthest first leaves
                // the nearest widget on top.
                mARGeoFragment.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The lock is taken again on the UI thread because the render thread may
                        // be changing the list when this runs.
                        synchronized (childrenZOrderList) {
                            for (AREntity child : childrenZOrderList) {
                                child.getARWidget().getView().bringToFront();
                            }
                        }
                        // watermark should always stay on top
                        mARGeoFragment.watermark.bringToFront();
                    }
                });
            }
        }
    }
}
