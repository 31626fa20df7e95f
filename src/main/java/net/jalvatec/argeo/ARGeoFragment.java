/*
 * Hosts an augmented-reality view: a transparent GL surface drawn by ARGeoRenderer, layered over
 * an optional camera preview, with device rotation and location fed into the shared state held in
 * data. onSensorChanged turns rotation-vector readings, or accelerometer plus magnetometer
 * readings, into a rotation matrix, a quaternion and an azimuth/pitch/roll vector, all stored in
 * data. Location updates go through applyLocation, which applies the mock override and the
 * altitude rule, reruns the distance filter and then notifies listeners. Entities live in an
 * AREntities collection, and the distance and category filters in filters set per-entity
 * visibility flags. Call order matters: onCreateView builds the layers and the location provider,
 * onResume starts tracking, the preview and the sensors, and onPause stops them.
 */
package net.jalvatec.argeo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import net.jalvatec.argeo.interfaces.OnARGeoInitializedListener;
import net.jalvatec.argeo.interfaces.OnARGeoRenderCycleListener;
import net.jalvatec.argeo.interfaces.OnLocationChangedListener;
import net.jalvatec.argeo.interfaces.OnLocationResolvedListener;
import net.jalvatec.argeo.util.Filter;
import net.jalvatec.cameraview.CameraView;
import net.jalvatec.locationprovider.LocationProvider;

import rajawali.Object3D;
import rajawali.RajawaliFragment;
import rajawali.math.Matrix4;
import rajawali.math.vector.Vector3;
import rajawali.util.OnObjectPickedListener;

/**
 * Acts as its own sensor, touch and location listener, so every callback lands on this one object
 * and writes the same data, filters and entity collection.
 */
public class ARGeoFragment extends RajawaliFragment implements SensorEventListener, View.OnTouchListener, LocationProvider.OnProvidedLocationChangedListener {


    /**
     * State shared with the renderer: orientation results, current and mock location,
     * configuration flags and the initialized flag that addAREntity and setLocationProvider check.
     */
    public ARGeoData data = new ARGeoData();

    /**
     * Filter settings; changing them through the setters here reapplies the matching filter to
     * every entity.
     */
    public ARGeoFilters filters = new ARGeoFilters();

    private String TAG = "ARGeoFragment";
    protected SensorManager mSensorManager;
    protected Sensor mSensorRotationVector;
    protected Sensor mSensorAccelerometer;
    protected Sensor mSensorMagnetometer;
    protected OnARGeoInitializedListener mOnARGeoInitializedListener;
    protected OnLocationResolvedListener mOnLocationResolvedListener;
    protected OnLocationChangedListener mOnLocationChangedListener;
    protected OnARGeoRenderCycleListener mOnARGeoRenderCycleListener;
    protected OnObjectPickedListener mOnObjectPickedListener;
    /**
     * The live list is handed out by getRenderCycleRunnableQueue; this class only appends to it.
     */
    protected List<Runnable> mRenderCycleRunnableQueue = new ArrayList<>();
    protected ImageView watermark;
    private AREntities mAREntities = new AREntities();

    private ARGeoRenderer mARGeoRenderer;

    private CameraView mCameraView;

    private FrameLayout mSurfaceViewZOrderMediaOverlayFixLayout;

    /**
     * Camera Transformation Starts Here
     */
    float[] mRotationMatrix = new float[16];
    /**
     * Intermediate 4x4 buffers, reused on every sensor event to avoid allocating per reading;
     * SensorManager accepts 16-element arrays as 4x4 matrices.
     */
    float[] mARRemappedMatrix = new float[16];
    /**
     * Rebuilt as a new Matrix4 on every rendered sensor event, so a reference already stored in
     * data.rotationMatrix is not changed by later readings.
     */
    Matrix4 mARRotationMatrix = null;
    float[] mOverlayRemappedMatrix = new float[16];
    /**
     * Receives azimuth, pitch and roll in radians from SensorManager.getOrientation, and is
     * published by reference as data.orientationVector.
     */
    float[] mOverlayOrientationVector = new float[3];
    float[] mRotationVectorNormalizedVector = new float[3];
    float[] mMagnetometerNormalizedVector = new float[3];
    /**
     * Low-pass output kept between events, so an accelerometer event can pair its own filtered
     * reading with the latest filtered magnetometer reading.
     */
    float[] mMagnetometerNormalizedFiltredVector = new float[3];
    float[] mAcelerometerNormalizedVector = new float[3];
    float[] mAcelerometerNormalizedFiltredVector = new float[3];
    /**
     * Set by each sensor branch; decides whether the matrices and data are recomputed for this
     * event.
     */
    boolean mRequestRender = false;
    /**
     * Camera Transformation Ends Here
     */

    public ARGeoFragment() {


    }

    private LocationProvider mLocationProvider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mLayout and mSurfaceView are inherited; the views are stacked bottom to top in the order
        // they are added below.
        mLayout = new FrameLayout(getActivity());
        mLayout.setClipChildren(false);
        mLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Cached once here and read on every sensor event to choose the axis remap.
        data.isDeviceDefaultOrientationPortrait = CameraView.Orientation.getDeviceDefaultOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT;

        // A transparent GL background lets the camera preview beneath the surface show through.
        setGLBackgroundTransparent(true);

        mSurfaceView.setOnTouchListener(this);

        mARGeoRenderer = new ARGeoRenderer(getActivity());

        mARGeoRenderer.setSurfaceView(mSurfaceView);
        mARGeoRenderer.setARGeoFragment(this);
        mSurfaceView.setRenderer(mARGeoRenderer);
        // Puts the GL surface above the camera preview's surface in the window's z-order, which a
        // plain child order does not guarantee for surface views.
        mSurfaceView.setZOrderMediaOverlay(true);

        // The provider must exist before onResume, which starts tracking without a null check; a
        // provider set earlier through setLocationProvider is kept here.
        initLocationProvider();

        // cameraEnable must be set before the view is created; onResume and onPause call
        // mCameraView whenever the flag is set, and it is only built here.
        if (data.cameraEnable) {

            mCameraView = new CameraView(getActivity());

            mLayout.addView(mCameraView);

        }

        // Added after the camera view so the AR surface sits on top of the preview.
        mLayout.addView(mSurfaceView);

        // An empty transparent layer stacked over the media-overlay surface, so later children
        // such as the watermark are layered above it.
        mSurfaceViewZOrderMediaOverlayFixLayout = new FrameLayout(getActivity());
        mSurfaceViewZOrderMediaOverlayFixLayout.setBackgroundResource(android.R.color.transparent);
        mSurfaceViewZOrderMediaOverlayFixLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mLayout.addView(mSurfaceViewZOrderMediaOverlayFixLayout);

        watermark = new ImageView(getActivity());

        // Embedded Base64 image data, decoded into a bitmap for the watermark view.
        String imageDataBytes = "iVBORw0KGgoAAAANSUhEUgAAAEEAAABLCAYAAAAvbOojAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyJpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENTNiAoV2luZG93cykiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6RTc4Nzg1OURERTk5MTFFNDkxMERDNEY3NzQyNTI4MDUiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6RTc4Nzg1OUVERTk5MTFFNDkxMERDNEY3NzQyNTI4MDUiPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDpFNzg3ODU5QkRFOTkxMUU0OTEwREM0Rjc3NDI1MjgwNSIgc3RSZWY6ZG9jdW1lbnRJRD0ieG1wLmRpZDpFNzg3ODU5Q0RFOTkxMUU0OTEwREM0Rjc3NDI1MjgwNSIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/PoPG31EAAAydSURBVHja5Fx7cFTlFT/n3rvvhE1C3iFgMIo8lOIUUUa0QitUVNTOOFOp1taZ2qmt7dSOtDN9/afT1raO0+o4/cf+oa0yykOCL6yWFoQKqKg8QoUE8s7uZneTfd3H6Tl3b5AyIGyyd5Pgl/mFZR+59/y+8/id795vEZ9dCwrCRI1LGWsYHzK2nvqCmY3CnQ3LYV3jjfDuSAdMU/1A/HzW1KHeH4Y50xpBAQTDMsEiCy4Jz4I/H30ZHvjoSYBAHajncXCL7dZMxgQZX8G4lTHb+f8SxjzGZsbhUp+MNgHH+zLj6jO8Vs64i9HB2MiIEtEFR8KVjFUM7zneN4vxIGOXBfR6jgxDqJCIdYsSpQTGz2Q84Li/9/w+wiaTvmSmt/InTd7KRRlLhzQDAaecJ4h73+Ikv8IHJztNUfzN/uo1S8ouuqY3l3hpwBjuQYKik+EGCXKGKxjXjvfP5CzTsqycUu8pr63zlN/fkY1+eCwT2ZKycmmcxCRcwfgqI1AsNuV30sryiaow21+9oEoNzh2izDaTrB0elU/fmjwkNDBuY9S5k7iQkyJBwsxAQPWqIfDemMlkr0I/blQU5ahl0YSSEGSsZswvRXkRMnQynZxBFalU6puaph3RPNpGUJTkWEuINg5PXca44aTXlnggog3DMFoN03wIspnt/Mw/+GysUpBwGeNmRhlMgsHhYMvmbDqzLJ3LihbZxLNyyC0Sah2d3wSTbbBHqEKGZYX4f1/nJ45zXGzgx5FikeB3lN4XYJIPCQ9nNDN+wNjNeI1hjIeEaxytr8LUHFcxFjod6nuFktDqqL0wTP3hc8r3UsZLjJ5zkVDlGN8CF96QnHY/Yz9jCyPzKQlkF2D5dyU/WgwX/rjc0TWvcwbZaZOgISzSDVitqKAhfG6GdM8rLRWW8IMNypqwsmqGDzSLhZhpfT4YsNhy08NlLwsVNXHla1qNCnT7NAUOZYl2pgiS0rZzLVAvQLcgtsniLKgaQJVDCNPSdk1FbcgCEt+4zIc424u0N00ClqNcdpkM5QIhw9TyfUU4iVQxguz6gLpmP2Vpo0tL/RwOPhbfS0MIc/xIu1JEh5kMfhoVNR9ENBWNV+3uhoIZhMphhAB7us7GZLVPm56TJVLeK4t5vaytyrhdW12OMJ89Y0faor4soMQRK1OYKo4hy+nE1nlzQBVsfDmTwM9hVjt1reIsYknISFl51HsB7/Qq9HEGaFfaguFJni/Q+UWc9BSJ+zhCOIWgEGBOK1A2j9o4ZNqk4PwAwGyfYueLfcyomeOMwkwoHn7BMidBxsuvO5LMjkIUHAGoHlHAo+fj3sBz18vPfFHywACHiM5sXhdCvHOaCQvCVaQZWTLjnexiHDuoTCgHqqoCehQycyZBTIGGuIIKJ76sJ18Rzkc0nNebmAToY0pTuQH8cdMc+mjl07S4YTFQrB2M1CCXmNJex5ELM9I1ejwebqFN6ov0QzrCLpDz8OxzQi8gfxU0hfLmEc4un6TjcEl1He5e/ht45tpfU02omqzIQTANluMlIkOMZxIoHo9Tf38/pEZSEqI4lmWigv1Y5IXKAiKXzMHQcATuaV2JHSufgnWLvkuKkSYzethe6QFUXXN9TdMglUrRwMAAMAn2QpuQMtbaNeZgtolgFdEV6wIyDXz0ynvxCJNxa+stRMkTYDIsu6ZiEVw/v4zm9XpB13UaHBykSCQi64u28SiKbhwiRhlvVtbY/RN6Cnoi3TArWIcbl/0Mt634PS2oXUAUaQczMzTmfEGO5+Xj3qJoNGrPfiaTEeNRvKJY3VQR6jOXS5aVvekIDMR6YXnDF3H/isfxqaU/p7A3RNbJECnscJrGWV/RKDmctI1PJBLIHoESDsVuKYsXr2ykxVPXleiGoVQU7p+7Go+vehq+P38tkZ7hEqaf22tFzMsEa1zyMuz6A30Qi8aQqwFKOCAWX6m5UuA1zhdZS4euSBeUYQCfWPw9+nZDHZWrw8TaikzzzCEsNV1aXA+/B4Y41qNpSLIwE+MlJ7g1XK1nki9iehIoh1DDLnxHWME+i/sRbs4Sp0hwIURaXOSOtjLJjU5KgY4MIGkKqhwStkhxsWtxvahLvhAPjrOYi7DyvCSA2MKN2b4M0Z4RAl3ewrNflkKq5BbXx+QYmrS+9Gl2dHmUTOaNOvMgh4KHeVkSzLfs/0wSRSMI1TkQlWdL3VL3ZyUX/XJA05bgAGHOc1cpiL6U3eWhOUEtyIR1PlIA0uwV8dFqMMGrrq7nBJNMSBjD+SvJ5+HsmugJU4cky3CuNDTlSRACAmoAG/0N0DHSAUP6EBupnTHbi/Ema+RPUr1SL+jiQC1mLN31FOF6YtRJB8VS8JdX/AKuqbmaXuhcDwfiB7Ax2Ahhn1zlM0CaP7kT5WiqT3Qy3VS9EL7T9CVoDdYqnZkoKIhTmwRx/7SZllDA2y5aA1+qu542ndhMm7o2Q3uiHQ2rCfqyaWYrByumL6B7G5bCDZVzRWxhZzYKWIJSUZISKR1n1sxCd7Ibyj3leM+ld8PKxhuprWc9PfHRKzCvbAY8dNFyWDX9crkdB9vFIyRWsTTFsqTLQULGiDECyUQSKr0V+K25D8BC/zKyehJQF6zCI+l+zgmW3YOMreek0iRGbmlBYa2rBlSQH7s7LDA8hIx4LgHRkRi33/WYsgxsZwJGm7CC8w6fU1D1QY2nzL4JlAqUW0phXBNU+CqgPX4Ed3btpOnl06HKVwWGZdivFbZChba7x/VhyPHntTEYL+ZaXE3mhOr4sUU7Ep+QqnjsG/5c9QSOaUjqSXx470/xkfcfpZgeo6ZwE/gUn10OSzXkVr5aPpf5ZU30duwwrdjzO3iu5x1s9lcVHBQF5wSZ9bAnDCE1hFtOtMGuwd20tuUuuqP5DqjESuy1azy40vfbx2fjQ+z6cwMNcHCkh351dBOs792N3G/CzMB02zNKkhhlxsXI1vJWFj9x/O3Hj8FbvW/Rfa330ZW1i+zlr0gu4oiiYokusi8Ozwk1cMnN0R86X4cnT7wJQ7k4NgbqwMttu0lju7dAvWLtQrkR2zOWD3Mc2mFQ66+Bo8PHsK1rK0TSEZhXMQ/qy+sxq2fzYuks8S7LZOl0GmKxGJxtvZCc2W/kXDTLPx3aIvvph4f/Bi92/xt9WoiVaPXJfDXGkR33VMnBxTOagk2cpXV8sfMl2Dn4Dn2jZS3d3nybHRk9qR5nXQELjnvZ+zQ70AjvDR+ndUfWw6a+d0FTvdhSPtOeeaMIeWhcnnA6GWJkTaAGUkYKX+15DT8Y2g9NgSZorboYVFJwxEz9n1eczRNM9jC5j3lOqF6oo8dPvAEPt78A+xNHsSlYi5We0Jhd/0yeUDQSToYIn5yfZ6+GQ+RI8gi2dW+FoUwcFlTOh9oQN0R6hmfPsMk4nYRR15/BZZdBGwb2wY8OPwebe3dhyFuGDRwO5PwUcdjhUPROcjREmoPNrAFy+Hzn87BjcAfd03I33Txj9ckQGRVa4kHi+hVa0I77Pclj9HjnNtg6sBe8mr+orn+G4RFPkJ1pXjf+upAhMy6JM6EncGv3K8gdJMwMNUNLZQt4FA/2JwZgOJ6E+eVNYiQ91vkqrGPXPzB8HGcE6zCsBu3wcHEMCAmyD1E2a1S4dRSZ8SDPco2vGg4lDuGWrjYYzo3AgurLoUmrZ9mYoA2R9+HBw8/Cq/17MeybhvW+Kjdc//TxFuNFISEF+ft+OxkzIL+RwxWvkJ8qbxX42MW392/H/fG9XAI0eOTANvhjx8uQJsJZwTpbQlvuGi87cp9htNvhuLbt7tPfsIghd7f6XW1f0QM5iMC+/jgc7J8GM0IV3I6hrT1cHN2MTYzecynGfY5nXMe43q0lOINFVDnL75ZQGCJespseF2c/Cfn7mQ8WIpvlbN5m/IfxFcc7XAoRV6+vSDl5k7Hjsw5zLsUo+UL2LW+H/Jaf2TB1hnjzK3DK3ezjbaCijL9CfsuvbAWomcTGdzhxHznv/FTgAaSC/Anyt8vLlqDQJDJ+yIn79lKtMe53IJJbtgVO5DUk2d/0BuOdiVpo/ZeTPGWf1ERsGJFjy0YvfVzluhgNiOOGkoFln/SlJTD+v84xo0XRLEU8sRjjWcjvm7wV3Nk3HXWS3rGiCjcXTrSL8SRjLuMmyH+PwnhHzil3e11Rry667AEH0qUuH0enusMRPIZrEr4E8StZe4+TPJcU8DkpdfJtOwm3T7BUl+Eke291qslNTqicbfQ7cX+iVCWm1F8xJI3M3yH/pROrndb9VIkucf9BqevsRH3ZlGzV/Qvkv2BKyPjY8ZQJ2ZT4PwEGABC7GPmEddQ6AAAAAElFTkSuQmCC";
        final byte[] decodedString = Base64.decode(imageDataBytes, Base64.DEFAULT);
        final Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        watermark.setImageBitmap(decodedByte);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        watermark.setLayoutParams(lp);
        int pad = 16;
        watermark.setPadding(pad, pad, pad, pad);

        // Outside edit mode, view creation throws unless Build.MODEL equals the listed model
        // string or the Application object's class has exactly the listed name; the throw happens
        // before the watermark is added or the layout returned.
        if (!mLayout.isInEditMode() && !Build.MODEL.equals("embt2") && !getActivity().getApplication().getClass().getName().equals(
                "net.jalvatec.arrakis.support.ArrakisApplication")) {
            throw new ExceptionInInitializerError(
                    "To use Arrakis on a non Moverio BT-200 device you must include the Arrakis Support Library in your project and use the ArrakisApplication class (or a subclass of it) as your project Application by adding the fully qualified name as the android:name parameter of the application element in your manifest: <application android:name=\"net.jalvatec.arrakis.support.ArrakisApplication\">.");
        }

        // Added last, so the watermark is drawn above every other layer.
        mLayout.addView(watermark);

        return mLayout;

    }

    @Override
    public void onStart() {

        super.onStart();

    }

    @Override
    public void onResume() {

        super.onResume();

        // Started here, as onPause stops it, so tracking comes back after every pause.
        mLocationProvider.startLocationTracking();

        // Resumes the preview only when a camera view was built in onCreateView.
        if (data.cameraEnable) {

            mCameraView.startPreview();

        }

        // Sensors are registered on every resume and unregistered on every pause, so no readings
        // arrive while the fragment is paused.
        registerSensorListener();

    }

    @Override
    public void onPause() {

        super.onPause();


        // Stops sensor callbacks first, so no further orientation updates are written once the
        // fragment is paused.
        unregisterSensorListener();

        mLocationProvider.stopLocationTracking();

        if (data.cameraEnable) {

            mCameraView.stopPreview();

        }

    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        if (mLayout != null) {
            // A view can have only one parent, so the surface view must be detached before it can
            // be added to another layout.
            mLayout.removeView(mSurfaceView);
        }

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        if (mARGeoRenderer != null) {

            // Lets the renderer release its surface resources when the fragment itself is
            // destroyed.
            mARGeoRenderer.onSurfaceDestroyed();

        }

    }

    @Override
    public void onProvidedLocationChanged(Location location) {

        applyLocation(location);

    }

    private void applyLocation(Location location) {

        // The provider's location is stored first, so it stays current unless a mock location is
        // set.
        data.currentLocation = location;

        if (data.mockLocation != null) {

            data.currentLocation = data.mockLocation;

        }

        // setAltitude mutates the Location object itself, which may be the provider's or the mock
        // object.
        if (!data.handleAltitude) {

            data.currentLocation.setAltitude(0);

        }

        // Marks the location as new for whatever reads data; nothing here clears it.
        data.locationDirtyFlag = true;

        // Runs before the listeners so they already see updated visibility; for example, with a
        // 500 m filter, an entity 620 m away is hidden before onLocationChanged fires.
        applyDistanceFilter();

        // The first location goes only to the resolved listener, and later ones only to the
        // changed listener. The flag flips even when no resolved listener is set, so a listener
        // set afterwards never gets the first-location call.
        if (!data.locationFirstResolved) {

            data.locationFirstResolved = true;

            if (mOnLocationResolvedListener != null) {

                mOnLocationResolvedListener.onLocationResolved(data.currentLocation);

            }

        }
        else if (mOnLocationChangedListener != null) {

            mOnLocationChangedListener.onLocationChanged(data.currentLocation);

        }

    }

    public void onSensorChanged(SensorEvent event) {

        // registerSensorListener registers either the rotation vector sensor alone or the
        // accelerometer and magnetometer pair, so only one of these update paths is active at a
        // time.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_MAGNETIC_FIELD:

                // Only the first three components are copied; the rotation vector can carry more
                // values, which getRotationMatrixFromVector would otherwise read.
                System.arraycopy(event.values, 0, mMagnetometerNormalizedVector, 0, 3);
                // The magnetometer only updates its filtered vector here; the rotation matrix is
                // rebuilt on the next accelerometer event, which combines both readings.
                Filter.dynamicLowPassFilter(2f, 4f, mMagnetometerNormalizedVector, mMagnetometerNormalizedFiltredVector);

                // No render on a magnetometer event alone, since mRotationMatrix has not changed.
                mRequestRender = false;

                break;

            case Sensor.TYPE_ROTATION_VECTOR:

                System.arraycopy(event.values, 0, mRotationVectorNormalizedVector, 0, 3);

                // Fills a 16-element array, so the result is a 4x4 rotation matrix.
                SensorManager.getRotationMatrixFromVector(mRotationMatrix, mRotationVectorNormalizedVector);

                mRequestRender = true;
                break;

            case Sensor.TYPE_ACCELEROMETER:

                System.arraycopy(event.values, 0, mAcelerometerNormalizedVector, 0, 3);
                Filter.dynamicLowPassFilter(0.5f, 1.0f, mAcelerometerNormalizedVector, mAcelerometerNormalizedFiltredVector);

                // The inclination output is not needed, so null is passed for it.
                SensorManager.getRotationMatrix(mRotationMatrix, null, mAcelerometerNormalizedFiltredVector, mMagnetometerNormalizedFiltredVector);

                mRequestRender = true;

                break;
        }

        // Each rendered event publishes a new rotation matrix, a new quaternion and the reused
        // orientation array into data.
        if (mRequestRender) {

            if (data.isDeviceDefaultOrientationPortrait) {

                // Remaps axes by a quarter turn so that a device whose natural orientation is
                // portrait produces the same matrix frame as one whose natural orientation is
                // landscape.
                SensorManager.remapCoordinateSystem(mRotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, mARRemappedMatrix);

            }
            else {

                // Landscape-default devices need no remap, so the remapped buffer becomes the
                // rotation buffer itself and the two names refer to the same array from then on.
                mARRemappedMatrix = mRotationMatrix;

            }

            // The AR matrix is built from the remapped matrix before the X -90 degree rotation
            // below, which applies only to the AR matrix.
            mARRotationMatrix = new Matrix4(mARRemappedMatrix);

            // Remapping X and Z expresses orientation relative to the device's back axis, as when
            // looking through the camera, before azimuth, pitch and roll are extracted.
            SensorManager.remapCoordinateSystem(mARRemappedMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, mOverlayRemappedMatrix);

            // Output is in radians: azimuth, pitch, roll, in that order.
            SensorManager.getOrientation(mOverlayRemappedMatrix, mOverlayOrientationVector);

            // Rotates the AR matrix by -90 degrees about X before the quaternion is taken from it.
            mARRotationMatrix.rotate(Vector3.Axis.X, -90.0);

            data.rotationQuaternion.fromMatrix(mARRotationMatrix);
            // Negating only w gives the negated conjugate; since q and -q describe the same
            // rotation, the stored quaternion is the inverse of the matrix's rotation.
            data.rotationQuaternion.w *= -1;

            data.rotationMatrix = mARRotationMatrix;

            // Stores the reused array by reference, so any caller holding it from
            // getOrientationVector sees values change in place on later events.
            data.orientationVector = mOverlayOrientationVector;

        }

    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

        // Override this method if you want to program special conduct when sensor accuracy is changed

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // Only a press starts a pick, so move and up events do not trigger repeated picking.
            mARGeoRenderer.getObjectAt(event.getX(), event.getY());

        }

        // Every touch event is passed on to the activity, and its result decides whether the event
        // is consumed.
        return getActivity().onTouchEvent(event);

    }

    public void registerSensorListener() {

        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        // The rotation vector sensor is preferred; the accelerometer and magnetometer pair is the
        // fallback when the device has none.
        mSensorRotationVector = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        if (mSensorRotationVector != null) {

            mSensorManager.registerListener(this, mSensorRotationVector, SensorManager.SENSOR_DELAY_GAME);

        }
        else {

            // These two fields are only assigned on this branch and stay null on devices with a
            // rotation vector sensor.
            mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

            mSensorManager.registerListener(this, mSensorAccelerometer, SensorManager.SENSOR_DELAY_GAME);
            mSensorManager.registerListener(this, mSensorMagnetometer, SensorManager.SENSOR_DELAY_GAME);

        }

    }

    public void unregisterSensorListener() {

        // Removes this listener from every sensor it was registered for, covering both
        // registration paths; it relies on mSensorManager set by registerSensorListener.
        mSensorManager.unregisterListener(this);

    }

    public FrameLayout getRootView() {

        return mLayout;

    }

    public AREntities getAREntities() {

        return mAREntities;

    }

    public void setAREntities(AREntities arEntities) {

        // Replaces the collection, then adds each entity through addAREntity, so before
        // initialization every entity is dropped with a logged error and the new collection stays
        // empty.
        mAREntities = new AREntities();

        for (int i = 0; i < arEntities.size(); i++) {

            addAREntity(arEntities.get(i));

        }

    }

    public void addAREntity(AREntity arEntity) {

        // Entities can only be added once data.initialized is true; earlier calls are logged and
        // ignored.
        if (!data.initialized) {

            Log.e(TAG,
                    "ARGeoFragment is not initialized yet! You should add AREntities using onARGeoInitialized or by adding the AREntity creation using enqueueRenderOperation(Runnable)");

            return;

        }

        // indexOf-based duplicate check: adding an entity already present is logged and skipped
        // instead of being inserted twice.
        if (mAREntities.indexOf(arEntity) < 0) {

            mAREntities.add(arEntity);

        }
        else {

            Log.e(TAG,
                    "This AREntity is already to the ARGeoFragment. If you are trying to edit this AREntity, just edit it instead of adding it again");

        }

    }

    public void removeAREntity(AREntity arEntity) {

        if (mAREntities.indexOf(arEntity) > -1) {

            // The removed entity goes to the collection's removing queue instead of being
            // discarded outright; an entity not present is ignored.
            mAREntities.getRemovingQueue().add(mAREntities.remove(mAREntities.indexOf(arEntity)));

        }

    }

    public OnARGeoInitializedListener getOnARGeoInitializedListener() {

        return mOnARGeoInitializedListener;

    }

    public void setOnARGeoInitializedListener(OnARGeoInitializedListener onARGeoInitializedListener) {

        mOnARGeoInitializedListener = onARGeoInitializedListener;

    }

    public OnLocationResolvedListener getOnLocationResolvedListener() {

        return mOnLocationResolvedListener;

    }

    public void setOnLocationResolvedListener(OnLocationResolvedListener onLocationResolvedListener) {

        mOnLocationResolvedListener = onLocationResolvedListener;

    }

    public OnLocationChangedListener getOnLocationChangedListener() {

        return mOnLocationChangedListener;

    }

    public void setOnLocationChangedListener(OnLocationChangedListener onLocationChangedListener) {

        mOnLocationChangedListener = onLocationChangedListener;

    }

    public OnARGeoRenderCycleListener getOnARGeoRenderCycleListener() {

        return mOnARGeoRenderCycleListener;

    }

    public void setOnARGeoRenderCycleListener(OnARGeoRenderCycleListener onARGeoRenderCycleListener) {

        mOnARGeoRenderCycleListener = onARGeoRenderCycleListener;

    }

    public OnObjectPickedListener getOnObjectPickedListener() {

        return mOnObjectPickedListener;

    }

    public void setOnObjectPickedListener(OnObjectPickedListener onObjectPickedListener) {

        mOnObjectPickedListener = onObjectPickedListener;

    }

    public void addRenderCycleRunnable(Runnable runnable) {

        // Appends without any dedup or null check; the same runnable can be queued more than once.
        mRenderCycleRunnableQueue.add(runnable);

    }

    public List<Runnable> getRenderCycleRunnableQueue() {

        return mRenderCycleRunnableQueue;

    }

    public boolean isCategoryFilterEnable() {

        return filters.categoryFilterEnable;

    }

    public void setCategoryFilterEnable(boolean categoryFilterEnable) {

        filters.categoryFilterEnable = categoryFilterEnable;

    }

    public boolean isDistanceFilterEnable() {

        return filters.distanceFilterEnable;

    }

    public void setDistanceFilterEnable(boolean distanceFilterEnable) {

        filters.distanceFilterEnable = distanceFilterEnable;

    }

    public int getDistanceFilter() {

        return filters.distanceFilter;

    }

    public void setDistanceFilter(int distanceFilter) {

        filters.distanceFilter = distanceFilter;

        // The filter is reapplied at once only when a location exists, because applyDistanceFilter
        // measures from data.currentLocation.
        if (data.currentLocation != null) {

            applyDistanceFilter();

        }

    }

    public boolean isCameraEnable() {

        return data.cameraEnable;

    }

    public void setCameraEnable(boolean cameraEnable) {

        data.cameraEnable = cameraEnable;

    }

    public boolean isHandlingAltitude() {

        return data.handleAltitude;

    }

    public void setHandleAltitude(boolean handleAltitude) {

        data.handleAltitude = handleAltitude;

    }

    /**
     * When enabled, needs a non-null data.currentLocation whenever there are non-relative
     * entities. When disabled, every entity becomes visible by distance, and the category flag is
     * left untouched.
     */
    public void applyDistanceFilter() {

        if (filters.distanceFilterEnable) {

            for (int i = 0; i < mAREntities.size(); i++) {

                // Relative entities have no geo location and are left out of the distance filter.
                if (mAREntities.get(i).getEntityType() == AREntity.ENTITY_RELATIVE) continue;

                // Location.distanceTo returns meters, compared against the threshold: with
                // distanceFilter 500, an entity 480 m away stays visible and one 620 m away is
                // hidden.
                if (data.currentLocation.distanceTo(mAREntities.get(i).getLocationAbsolute().getLocation()) > filters.distanceFilter) {

                    mAREntities.get(i).setVisibleByDistance(false);

                }
                else {

                    mAREntities.get(i).setVisibleByDistance(true);

                }

            }

        }
        else {

            // Turning the filter off restores distance visibility for every entity, including
            // relative ones.
            for (int i = 0; i < mAREntities.size(); i++) {

                mAREntities.get(i).setVisibleByDistance(true);

            }

        }

    }

    public float[] getOrientationVector() {

        return data.orientationVector;

    }

    public float getMaxScalingDistance() {

        return data.maxScalingDistance;

    }

    public void setMaxScalingDistance(float maxScalingDistance) {

        data.maxScalingDistance = maxScalingDistance;

    }

    public List<Long> getCategoryFilter() {

        return filters.categoryFilter;

    }

    public void setCategoryFilter(List<Long> categoryFilter) {

        // The list is stored by reference, so later changes made through add or remove edit the
        // caller's list.
        filters.categoryFilter = categoryFilter;

        applyCategoryFilter();

    }

    public void addCategoryFilter(long category) {

        // Duplicate categories are skipped, but the filter is still reapplied.
        if (!filters.categoryFilter.contains(category)) {

            filters.categoryFilter.add(category);

        }

        applyCategoryFilter();

    }

    public void removeCategoryFilter(long category) {

        // The long is boxed, so indexOf matches by value; the reapply happens only when a category
        // was actually removed.
        int indexOf = filters.categoryFilter.indexOf(category);

        if (indexOf != -1) {

            filters.categoryFilter.remove(indexOf);

            applyCategoryFilter();

        }

    }

    public void clearCategoryFilter() {

        // Swaps in a new empty list instead of clearing the old one, so a list passed earlier to
        // setCategoryFilter keeps its contents. An empty list hides every entity while the filter
        // is enabled.
        filters.categoryFilter = new ArrayList<Long>();

        applyCategoryFilter();

    }

    public void applyCategoryFilter() {

        if (filters.categoryFilterEnable) {

            for (int i = 0; i < mAREntities.size(); i++) {

                // An entity is visible only if its category is in the list: with categoryFilter
                // [3, 7], an entity of category 5 is hidden and one of category 7 is shown.
                if (filters.categoryFilter.indexOf(mAREntities.get(i).getCategory()) == -1) {

                    mAREntities.get(i).setVisibleByCategory(false);

                }
                else {

                    mAREntities.get(i).setVisibleByCategory(true);

                }

            }

        }
        else {

            for (int i = 0; i < mAREntities.size(); i++) {

                mAREntities.get(i).setVisibleByCategory(true);

            }

        }

    }

    public void setLocationProvider(LocationProvider locationProvider) {

        // Once initialized, the old provider is stopped before the swap and the new one is
        // initialized and started, so the two never track at the same time.
        if (data.initialized) {

            mLocationProvider.stopLocationTracking();

            mLocationProvider = locationProvider;

            initLocationProvider();

            mLocationProvider.startLocationTracking();

        }
        else {

            // Before initialization the provider is only stored; initLocationProvider in
            // onCreateView then keeps it instead of creating a default one.
            mLocationProvider = locationProvider;

        }

    }

    protected void initLocationProvider() {

        if (mLocationProvider == null) {

            // The default provider reports to this fragment through onProvidedLocationChanged.
            mLocationProvider = LocationProvider.getDefaultLocationProvider(getActivity(), this);

        }

        // Called for both default and supplied providers; it must run before startLocationTracking
        // in onResume.
        mLocationProvider.initLocationProvider(getActivity());

    }

    public Location getMockLocation() {

        return data.mockLocation;

    }

    public void setMockLocation(Location mockLocation) {

        data.mockLocation = mockLocation;

        if (data.mockLocation != null) {

            // A non-null mock is applied at once through the normal location path; setting null
            // takes effect only on the next provider update, since applyLocation reads
            // mockLocation on each call.
            onProvidedLocationChanged(data.mockLocation);

        }

    }

    public ARGeoRenderer getARGeoRenderer() {

        return mARGeoRenderer;

    }

    public void onObjectPicked(Object3D object3D) {

        if (mOnObjectPickedListener != null) {

            mOnObjectPickedListener.onObjectPicked(object3D);

        }

    }

    public void invalidateLocation() {

        // Reapplies the current location so the mock override, altitude rule, distance filter and
        // listeners run again; before the first location there is none to reapply.
        if (data.currentLocation != null) {

            applyLocation(data.currentLocation);

        }

    }

}
