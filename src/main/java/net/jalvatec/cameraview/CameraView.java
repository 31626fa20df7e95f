/*
 * Shows a live camera preview inside a relative layout: a TextureView fills the view, and once its
 * surface texture exists the first camera is opened, sized to fit, set to NV21 preview and
 * started. Three flags connect the surface callbacks with the public startPreview and stopPreview
 * calls. A start requested before the surface exists waits for onSurfaceTextureAvailable, and
 * losing the surface closes the camera. The nested CameraHelper picks preview, picture and video
 * sizes from the camera's supported lists, using Parameters methods it looks up by reflection. The
 * nested Orientation keeps a process-wide device angle and its coarse quadrant, computed from
 * accelerometer readings.
 */
package net.jalvatec.cameraview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class CameraView extends RelativeLayout implements TextureView.SurfaceTextureListener {
    /**
     * Holds the latest result of calcOrientation in static fields, so every caller shares it and
     * each call overwrites it; nothing is kept per view.
     */
    public static class Orientation {
        public enum ORIENTATION {UNKNOWN, PORTRAIT, PORTRAIT_UPSIDE_DOWN, LANDSCAPE, LANDSCAPE_UPSIDE_DOWN}

        /**
         * Until calcOrientation first runs these stay UNKNOWN and -1, and -1 is stored again
         * whenever a reading is judged unreliable.
         */
        private static ORIENTATION currentOrientation = ORIENTATION.UNKNOWN;
        private static int orientationAngle = -1;
        public static ORIENTATION getDeviceOrientation() {
            return currentOrientation;
        }
        public static int getDeviceAngle() {
            return orientationAngle;
        }

        /**
         * Expects at least three values ordered x, y, z, as an accelerometer event supplies them;
         * fewer throw ArrayIndexOutOfBoundsException. The result is rounded to whole degrees, with
         * 0 meaning upright.
         */
        public static void calcOrientation(float[] accel_values) {
            int tempOrientation = -1;
			float X = -accel_values[0];
			float Y = -accel_values[1];
			float Z = -accel_values[2];
			float magnitude = X*X + Y*Y;
			// Don't trust the angle if the magnitude is small compared to the z value
			if (magnitude * 4 >= Z*Z) {
                float oneEightyOverPi = 57.29577957855f;
            	float angle = (float) Math.atan2(-Y, X) * oneEightyOverPi;
            	// Worked values: (0, 9.8, 0) gives atan2(9.8, 0) = 90 degrees and so an angle of
            	// 0. (9.8, 0, 0) gives atan2(0, -9.8) = 180 degrees, and 90 - 180 = -90, which the
            	// loop below lifts to 270.
            	tempOrientation = 90 - Math.round(angle);
				// normalize to 0 - 360 range
            	while(tempOrientation >= 360) {
            		tempOrientation -= 360;
            	}
            	while (tempOrientation < 0) {
            		tempOrientation += 360;
            	}
			}
            ORIENTATION tempOrientRounded = ORIENTATION.UNKNOWN;
            // Upper bounds are inclusive. Angles in (315, 360) and [0, 45] are PORTRAIT; an
            // untrusted angle (-1) stays UNKNOWN.
            if (tempOrientation > 45 && tempOrientation <= 315) {
                // Each 90-degree band maps to one quadrant: 46..135 is LANDSCAPE_UPSIDE_DOWN,
                // 136..225 is PORTRAIT_UPSIDE_DOWN and 226..315 is LANDSCAPE. The 270 from the
                // example above therefore becomes LANDSCAPE.
                if (tempOrientation > 45 && tempOrientation <= 135) {
                    tempOrientRounded = ORIENTATION.LANDSCAPE_UPSIDE_DOWN;
                } else if (tempOrientation > 135 && tempOrientation <= 225) {
                    tempOrientRounded = ORIENTATION.PORTRAIT_UPSIDE_DOWN;
                } else if (tempOrientation > 225 && tempOrientation <= 315) {
                    tempOrientRounded = ORIENTATION.LANDSCAPE;
                }
            } else if (tempOrientation != -1) {
                tempOrientRounded = ORIENTATION.PORTRAIT;
            }
            //assign to basic vars
            orientationAngle = tempOrientation;
            currentOrientation = tempOrientRounded;
        }

        /**
         * Reports the device's natural orientation, not its current one. A rotation of 0 or 180
         * keeps the configuration's orientation, while 90 or 270 swaps it. For example, rotation
         * 90 with a portrait configuration means the device is naturally LANDSCAPE. Every other
         * pairing, including an undefined configuration, yields PORTRAIT.
         */
        public static int getDeviceDefaultOrientation(Context c) {
            WindowManager windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
            Configuration config = c.getResources().getConfiguration();
            int rotation = windowManager.getDefaultDisplay().getRotation();
            if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                    config.orientation == Configuration.ORIENTATION_LANDSCAPE) ||
                    ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                            config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
                return Configuration.ORIENTATION_LANDSCAPE;
            } else {
                return Configuration.ORIENTATION_PORTRAIT;
            }
        }
    }

    /**
     * mSurfaceAvailable tracks whether the preview texture exists. mCameraRequestOpen records a
     * start that arrived before the texture did. mCameraOpened keeps the camera from being opened
     * or released twice.
     */
    private boolean mSurfaceAvailable = false;
    private boolean mCameraRequestOpen = false;
    private boolean mCameraOpened = false;
    protected TextureView mCameraPreview;
    protected Camera mCamera;
    protected Size mPreviewSize;
    protected Size mPictureSize;
    protected Size mVideoSize;

    public CameraView(Context context) {
        super(context);
        init(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Every constructor ends here. The preview is the only child, centred and filling the view
     * until openCamera resizes it to the chosen preview ratio.
     */
    private void init(Context context) {
        mCameraPreview = new TextureView(context);
        mCameraPreview.setSurfaceTextureListener(this);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mCameraPreview.setLayoutParams(layoutParams);
        addView(mCameraPreview);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A start requested earlier through startPreview runs now that a texture exists for
        // setPreviewTexture. The request is cleared after the attempt, whether or not it
        // succeeded.
        mSurfaceAvailable = true;
        if (mCameraRequestOpen) {
            openCamera();
            mCameraRequestOpen = false;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        mSurfaceAvailable = true;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the texture, so the camera is stopped and
        // released before this method returns.
        mSurfaceAvailable = false;
        closeCamera();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Reads the view's measured size, so it gives meaningful sizes only after layout. While a
     * camera is open, further calls do nothing.
     */
    public void openCamera() {
        if (!mCameraOpened) {
            try {
                mCamera = Camera.open();
                mPreviewSize = CameraHelper.getBestPreviewSize(mCamera, getMeasuredWidth(), getMeasuredHeight());
                mPictureSize = CameraHelper.getBestPictureSize(mCamera);
                mVideoSize = CameraHelper.getBestVideoSize(mCamera);
                LayoutParams layoutParams = (LayoutParams) mCameraPreview.getLayoutParams();
                // Fits the preview's aspect ratio inside the view. For a 1080x1920 view and a
                // 960x720 preview, 720 is not taller than 1920, so the width stays 1080 and the
                // height becomes 1080 / 960 * 720 = 810. For a 1000x500 view and an 800x600
                // preview, 600 exceeds 500, so the height is 500 and the width truncates to 500 /
                // 600 * 800 = 666.
                if (mPreviewSize.height > getMeasuredHeight()) {
                    layoutParams.width = (int) (getMeasuredHeight() / (float) mPreviewSize.height * mPreviewSize.width);
                    layoutParams.height = getMeasuredHeight();
                } else {
                    layoutParams.height = (int) (getMeasuredWidth() / (float) mPreviewSize.width * mPreviewSize.height);
                    layoutParams.width = getMeasuredWidth();
                }
                mCameraPreview.setLayoutParams(layoutParams);
                Parameters parameters = mCamera.getParameters();
                parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
                parameters.setPictureSize(mPictureSize.width, mPictureSize.height);
                parameters.setPreviewFormat(ImageFormat.NV21);
                mCamera.setParameters(parameters);
                mCamera.setPreviewTexture(mCameraPreview.getSurfaceTexture());
                // Subclasses receive the configured camera before preview starts, so they can
                // attach callbacks or further settings there. An exception thrown there reaches
                // the catch below, which releases the camera.
                onCameraStartPreview(mCamera);
                mCamera.startPreview();
                // Set only after startPreview returns, so a failure anywhere above leaves the flag
                // false and a later call tries the open again.
                mCameraOpened = true;
            } catch (Exception e) {
                e.printStackTrace();
                // A camera opened before the failing step is released, so it is not left locked.
                if (mCamera != null) mCamera.release();
            }
        }
    }

    /**
     * Empty hook for subclasses, called from openCamera after parameters and the preview texture
     * are set and before startPreview.
     */
    protected void onCameraStartPreview(Camera camera) {

    }

    /**
     * Stops and releases only a camera this view opened successfully. Because of the flag check,
     * repeated calls, such as from stopPreview and then surface destruction, have no further
     * effect.
     */
    private void closeCamera() {
        if (mCameraOpened) {
            mCamera.stopPreview();
            mCamera.release();
            mCameraOpened = false;
        }
    }

    /**
     * If the texture is not ready yet, the open waits for onSurfaceTextureAvailable instead of
     * running without a preview target.
     */
    public void startPreview() {
        if (mSurfaceAvailable) {
            openCamera();
        } else {
            mCameraRequestOpen = true;
        }
    }

    public void stopPreview() {
        // A start still waiting for the surface is dropped too.
        mCameraRequestOpen = false;
        closeCamera();
        mCameraOpened = false;
    }

    /**
     * These getters return whatever openCamera last assigned; closeCamera does not clear the
     * fields, and they are null before the first assignment.
     */
    public TextureView getCameraPreview(){
        return mCameraPreview;
    }

    public Camera getCamera() {
        return mCamera;
    }

    public Size getPreviewSize() {
        return mPreviewSize;
    }

    public Size getPictureSize() {
        return mPictureSize;
    }

    @SuppressLint("NewApi")
    public Size getVideoSize() {
        return mVideoSize;
    }

    /**
     * Utilities helping to provide optimal camera parameters settings
     */
    public static class CameraHelper {

        /**
         * Set once by the static initializer below; each stays null if its lookup did not
         * complete.
         */
        private static Method getSupportedPreviewSizes = null;
        private static Method getSupportedPictureSizes = null;
        private static Method getSupportedVideoSizes = null;
        private static Method mDefaultDisplayGetRotation = null;
        private static List<String> mS3ModelNames;

        static {
            // The lookups run in order inside one try, so a NoSuchMethodException leaves that
            // field and every later one null. In that case getRotation falls back to its default.
            try {
                getSupportedPreviewSizes = Parameters.class.getMethod("getSupportedPreviewSizes");
                getSupportedPictureSizes = Parameters.class.getMethod("getSupportedPictureSizes");
                getSupportedVideoSizes = Parameters.class.getMethod("getSupportedVideoSizes");
                mDefaultDisplayGetRotation = Display.class.getMethod("getRotation");
            } catch (NoSuchMethodException e) {
            }
            // Upper-case Build.MODEL values for which the getBest methods force picture and video
            // sizes to 1280x720.
            mS3ModelNames = new ArrayList<String>() {{
                add("SAMSUNG-SGH-I747");
                add("SAMSUNG-SGH-T999");
                add("SAMSUNG-SGH-N064");
                add("SAMSUNG-SCH-R530");
                add("SAMSUNG-SCH-I535");
                add("SAMSUNG-SPH-L710");
                add("SAMSUNG-GT-I9300");
                add("SGH-I747");
                add("SGH-T999");
                add("SGH-N064");
                add("SCH-R530");
                add("SCH-I535");
                add("SPH-L710");
                add("GT-I9300");
            }};
        }

        /**
         * Gets current device orientation
         *
         * @param activity the calling Activity
         * @return Surface.ROTATION_* value (from 0 to 3)
         */
        public static int getRotation(Activity activity) {
            // This default is returned whenever the reflective call fails, including when the
            // Method was never found, since every Exception is caught.
            int result = Surface.ROTATION_90;
            try {
                Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Object retObj = mDefaultDisplayGetRotation.invoke(display);
                if (retObj != null) {
                    result = (Integer) retObj;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }

        /**
         * Calls {@code Parameters.getSupportedPreviewSizes} through reflection
         *
         * @param params the {@code Camera.Parameters} to get supported previews sizes
         * @return list of supported preview sizes
         */
        public static List<Size> getSupportedPreviewSizes(Parameters params) {
            // Returns null if the method returns null or access is denied. An exception thrown by
            // the camera method itself is unwrapped, so callers see the original RuntimeException
            // or Error; a checked one arrives wrapped in a RuntimeException.
            List<Size> retList = null;
            try {
                Object retObj = getSupportedPreviewSizes.invoke(params);
                if (retObj != null) {
                    retList = (List<Size>) retObj;
                }
            } catch (InvocationTargetException ite) {
                Throwable cause = ite.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                } else if (cause instanceof Error) {
                    throw (Error) cause;
                } else {
                    throw new RuntimeException(ite);
                }
            } catch (IllegalAccessException ie) {
                ie.printStackTrace();
            }
            return retList;
        }

        /**
         * Follows the same unwrapping and null rules as getSupportedPreviewSizes, for picture
         * sizes.
         */
        public static List<Size> getSupportedPictureSizes(Parameters params) {
            List<Size> retList = null;
            try {
                Object retObj = getSupportedPictureSizes.invoke(params);
                if (retObj != null) {
                    retList = (List<Size>) retObj;
                }
            } catch (InvocationTargetException ite) {
                Throwable cause = ite.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                } else if (cause instanceof Error) {
                    throw (Error) cause;
                } else {
                    throw new RuntimeException(ite);
                }
            } catch (IllegalAccessException ie) {
                ie.printStackTrace();
            }
            return retList;
        }

        public static List<Size> getSupportedVideoSizes(Parameters params) {
            List<Size> retList = null;
            try {
                Object retObj = getSupportedVideoSizes.invoke(params);
                if (retObj != null) {
                    retList = (List<Size>) retObj;
                } else {
                    // When the camera reports no separate video list, the picture sizes are used
                    // instead, so the result is null only if that call also yields null.
                    retList = getSupportedPictureSizes(params);
                }
            } catch (InvocationTargetException ite) {
                Throwable cause = ite.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                } else if (cause instanceof Error) {
                    throw (Error) cause;
                } else {
                    throw new RuntimeException(ite);
                }
            } catch (IllegalAccessException ie) {
                ie.printStackTrace();
            }
            return retList;
        }

        /**
         * Among sizes no wider than the container, keeps the one whose width/height ratio is
         * closest to the container's. bff starts at 0, so the first accepted candidate's ratio gap
         * must be no larger than the container ratio itself. Example with a 1280x720 container
         * (ratio 1.778) and sizes 1920x1080, 1280x720, 640x480: 1920 is too wide; 1280x720 matches
         * exactly and is taken; 640x480 (ratio 1.333) has a gap of 0.444, larger than 0, and is
         * rejected.
         */
        public static Size getBestPreviewSize(Camera camera, int containerWidth, int containerHeight) {
            Parameters parameters = camera.getParameters();
            List<Size> supportedPreviewSizes = CameraHelper.getSupportedPreviewSizes(parameters);
            // 1. Finds one with the best aspect ratio.
            float ff = (float) containerWidth / containerHeight;
            float bff = 0;
            // The first entry is returned when no size qualifies. A null list throws
            // NullPointerException here, and an empty one throws IndexOutOfBoundsException.
            Size bestPreviewSize = supportedPreviewSizes.get(0);
            for (Size size : supportedPreviewSizes) {
                float cff = (float) size.width / size.height;
                // 2. The width should not exceed the container's width.
                // 3. There are more pixels, unless the size held so far is too wide.
                if (Math.abs(ff - cff) <= Math.abs(ff - bff) && size.width <= containerWidth &&
                        (bestPreviewSize.width > containerWidth || size.width >= bestPreviewSize.width)) {
                    bff = cff;
                    bestPreviewSize = size;
                }
            }
            return bestPreviewSize;
        }

        public static Size getBestPictureSize(Camera camera) {
            Parameters parameters = camera.getParameters();
            List<Size> supportedPictureSizes = CameraHelper.getSupportedPictureSizes(parameters);
            // Only a strictly wider size replaces the current pick, so among equally wide sizes
            // the first one listed is kept.
            Size bestPictureSize = supportedPictureSizes.get(0);
            // Finds the largest available picture size.
            for (Size size : supportedPictureSizes) {
                if (bestPictureSize.width < size.width) {
                    bestPictureSize = size;
                }
            }
            // For the listed models, the width and height fields of the chosen Size are set to
            // 1280x720 in place, whatever sizes the camera listed.
            if (mS3ModelNames.contains(Build.MODEL.toUpperCase())) {
                bestPictureSize.width = 1280;
                bestPictureSize.height = 720;
            }
            return bestPictureSize;
        }

        /**
         * Applies the same widest-first rule and model override as getBestPictureSize to the video
         * list, which is the picture list when the camera reports no separate video list.
         */
        public static Size getBestVideoSize(Camera camera) {
            Parameters parameters = camera.getParameters();
            List<Size> supportedVideoSizes = CameraHelper.getSupportedVideoSizes(parameters);
            Size bestVideoSize = supportedVideoSizes.get(0);
            // Finds the largest available video size.
            for (Size size : supportedVideoSizes) {
                if (bestVideoSize.width < size.width) {
                    bestVideoSize = size;
                }
            }
            if (mS3ModelNames.contains(Build.MODEL.toUpperCase())) {
                bestVideoSize.width = 1280;
                bestVideoSize.height = 720;
            }
            return bestVideoSize;
        }
    }
}
