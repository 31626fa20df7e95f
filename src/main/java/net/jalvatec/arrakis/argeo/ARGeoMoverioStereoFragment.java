/*
 * Builds a camera-less augmented-reality view. A transparent GL surface drawn by a stereo renderer
 * sits at the bottom of one FrameLayout, with stereo overlay layers and a watermark stacked above
 * it. onCreateView creates the renderer and every layer, so getARGeoRenderer, setPupilDistance and
 * the picking in onTouch depend on it having run first. A press on the surface is first passed to
 * the renderer for picking, then the event goes to the activity. A new pupil distance is pushed to
 * StereoCore and the renderer together, and the stereo layouts of relative entities are redrawn.
 * An optional PointerHandler is re-sorted when z order changes.
 */
package net.jalvatec.arrakis.argeo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.jalvatec.argeo.AREntity;
import net.jalvatec.argeo.ARGeoFragment;
import net.jalvatec.arrakis.interaction.PointerHandler;
import net.jalvatec.arrakis.layout.StereoCore;
import net.jalvatec.arrakis.layout.StereoGroup;
import net.jalvatec.arrakis.layout.StereoLayout;
import net.jalvatec.cameraview.CameraView;

public class ARGeoMoverioStereoFragment extends ARGeoFragment {
	private String TAG = "ARGeoMoverioStereoFragment";
	/**
	 * Stereo renderer, created only in onCreateView and null until then, which is why onDestroy
	 * checks it.
	 */
	private ARGeoMoverioStereoRenderer mARGeoMoverioStereoRenderer;
	/**
	 * Optional; null unless setPointerHandler is called, and notifyZOrderChanged does nothing
	 * while it is null.
	 */
	private PointerHandler mPointerHandler;
	/**
	 * Empty transparent layer added directly above the GL surface view and below the stereo
	 * overlays.
	 */
	private FrameLayout mSurfaceViewZOrderMediaOverlayFixLayout;
	/**
	 * Holds stereo overlay views; it is the third child of mLayout, so it is drawn above the
	 * surface view and the transparent layer.
	 */
	protected StereoGroup stereoGroup;
	/**
	 * Watermark image, placed in its own stereo group and layout on top of every other layer.
	 */
	protected ImageView watermark; 


	@Override
	public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {

		// Calls the parent's setter directly, because this class overrides setCameraEnable to do
		// nothing but log an error; going through the override would leave the camera flag
		// unchanged.
		super.setCameraEnable(false);

		// framelayout holding the OpenGL view and the stereo overlays
		mLayout = new FrameLayout(getActivity());
		// Lets overlay children draw outside their own bounds instead of being clipped by this
		// container.
		mLayout.setClipChildren(false);
		mLayout.setLayoutParams(new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// True only on devices whose natural orientation is portrait.
		data.isDeviceDefaultOrientationPortrait = ( CameraView.Orientation.getDeviceDefaultOrientation(getActivity()) == Configuration.ORIENTATION_PORTRAIT);

		// Keeps pixels the renderer leaves empty from being filled with an opaque background
		// color.
		this.setGLBackgroundTransparent(true);

		// Routes touches on the GL surface to onTouch below.
		mSurfaceView.setOnTouchListener(this);
		mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		// Stored in inherited fields; getDefaultSensor returns null on a device without a
		// rotation-vector sensor.
		mSensorRotationVector = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

		// The renderer is given its surface and a back-reference to this fragment before it is
		// attached to the surface.
		mARGeoMoverioStereoRenderer = new ARGeoMoverioStereoRenderer(getActivity());
		mARGeoMoverioStereoRenderer.setSurfaceView(mSurfaceView);
		mARGeoMoverioStereoRenderer.setARGeoFragment(this);

		mSurfaceView.setRenderer(mARGeoMoverioStereoRenderer);
		// Places the GL surface above ordinary surface views but still behind the window's regular
		// views, so the layers added after it stay visible.
		mSurfaceView.setZOrderMediaOverlay(true);

		super.initLocationProvider();

		// First child of the FrameLayout and therefore the bottom of the stack, since later
		// children draw on top.
		mLayout.addView(mSurfaceView);

		// transparent layer placed above the surface view
		mSurfaceViewZOrderMediaOverlayFixLayout = new FrameLayout(getActivity());
		mSurfaceViewZOrderMediaOverlayFixLayout.setBackgroundResource(android.R.color.transparent);
		mSurfaceViewZOrderMediaOverlayFixLayout.setLayoutParams(new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mLayout.addView(mSurfaceViewZOrderMediaOverlayFixLayout);

		stereoGroup = new StereoGroup(getActivity());
		stereoGroup.setHandleZOrder(false);
		stereoGroup.setClipChildren(false);
		stereoGroup.setLayoutParams(new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mLayout.addView(stereoGroup);

		mARGeoMoverioStereoRenderer.getCurrentCamera().setFieldOfView(12.0);

		//WaterMark example
	 	watermark = new ImageView(getActivity());

		// base64-encoded PNG watermark image
		byte[] decodedString = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAEEAAABLCAYAAAAvbOojAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAAyJpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuMy1jMDExIDY2LjE0NTY2MSwgMjAxMi8wMi8wNi0xNDo1NjoyNyAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvIiB4bWxuczp4bXBNTT0iaHR0cDovL25zLmFkb2JlLmNvbS94YXAvMS4wL21tLyIgeG1sbnM6c3RSZWY9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9zVHlwZS9SZXNvdXJjZVJlZiMiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENTNiAoV2luZG93cykiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6RTc4Nzg1OURERTk5MTFFNDkxMERDNEY3NzQyNTI4MDUiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6RTc4Nzg1OUVERTk5MTFFNDkxMERDNEY3NzQyNTI4MDUiPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDpFNzg3ODU5QkRFOTkxMUU0OTEwREM0Rjc3NDI1MjgwNSIgc3RSZWY6ZG9jdW1lbnRJRD0ieG1wLmRpZDpFNzg3ODU5Q0RFOTkxMUU0OTEwREM0Rjc3NDI1MjgwNSIvPiA8L3JkZjpEZXNjcmlwdGlvbj4gPC9yZGY6UkRGPiA8L3g6eG1wbWV0YT4gPD94cGFja2V0IGVuZD0iciI/PoPG31EAAAydSURBVHja5Fx7cFTlFT/n3rvvhE1C3iFgMIo8lOIUUUa0QitUVNTOOFOp1taZ2qmt7dSOtDN9/afT1raO0+o4/cf+oa0yykOCL6yWFoQKqKg8QoUE8s7uZneTfd3H6Tl3b5AyIGyyd5Pgl/mFZR+59/y+8/id795vEZ9dCwrCRI1LGWsYHzK2nvqCmY3CnQ3LYV3jjfDuSAdMU/1A/HzW1KHeH4Y50xpBAQTDMsEiCy4Jz4I/H30ZHvjoSYBAHajncXCL7dZMxgQZX8G4lTHb+f8SxjzGZsbhUp+MNgHH+zLj6jO8Vs64i9HB2MiIEtEFR8KVjFUM7zneN4vxIGOXBfR6jgxDqJCIdYsSpQTGz2Q84Li/9/w+wiaTvmSmt/InTd7KRRlLhzQDAaecJ4h73+Ikv8IHJztNUfzN/uo1S8ouuqY3l3hpwBjuQYKik+EGCXKGKxjXjvfP5CzTsqycUu8pr63zlN/fkY1+eCwT2ZKycmmcxCRcwfgqI1AsNuV30sryiaow21+9oEoNzh2izDaTrB0elU/fmjwkNDBuY9S5k7iQkyJBwsxAQPWqIfDemMlkr0I/blQU5ahl0YSSEGSsZswvRXkRMnQynZxBFalU6puaph3RPNpGUJTkWEuINg5PXca44aTXlnggog3DMFoN03wIspnt/Mw/+GysUpBwGeNmRhlMgsHhYMvmbDqzLJ3LihbZxLNyyC0Sah2d3wSTbbBHqEKGZYX4f1/nJ45zXGzgx5FikeB3lN4XYJIPCQ9nNDN+wNjNeI1hjIeEaxytr8LUHFcxFjod6nuFktDqqL0wTP3hc8r3UsZLjJ5zkVDlGN8CF96QnHY/Yz9jCyPzKQlkF2D5dyU/WgwX/rjc0TWvcwbZaZOgISzSDVitqKAhfG6GdM8rLRWW8IMNypqwsmqGDzSLhZhpfT4YsNhy08NlLwsVNXHla1qNCnT7NAUOZYl2pgiS0rZzLVAvQLcgtsniLKgaQJVDCNPSdk1FbcgCEt+4zIc424u0N00ClqNcdpkM5QIhw9TyfUU4iVQxguz6gLpmP2Vpo0tL/RwOPhbfS0MIc/xIu1JEh5kMfhoVNR9ENBWNV+3uhoIZhMphhAB7us7GZLVPm56TJVLeK4t5vaytyrhdW12OMJ89Y0faor4soMQRK1OYKo4hy+nE1nlzQBVsfDmTwM9hVjt1reIsYknISFl51HsB7/Qq9HEGaFfaguFJni/Q+UWc9BSJ+zhCOIWgEGBOK1A2j9o4ZNqk4PwAwGyfYueLfcyomeOMwkwoHn7BMidBxsuvO5LMjkIUHAGoHlHAo+fj3sBz18vPfFHywACHiM5sXhdCvHOaCQvCVaQZWTLjnexiHDuoTCgHqqoCehQycyZBTIGGuIIKJ76sJ18Rzkc0nNebmAToY0pTuQH8cdMc+mjl07S4YTFQrB2M1CCXmNJex5ELM9I1ejwebqFN6ov0QzrCLpDz8OxzQi8gfxU0hfLmEc4un6TjcEl1He5e/ht45tpfU02omqzIQTANluMlIkOMZxIoHo9Tf38/pEZSEqI4lmWigv1Y5IXKAiKXzMHQcATuaV2JHSufgnWLvkuKkSYzethe6QFUXXN9TdMglUrRwMAAMAn2QpuQMtbaNeZgtolgFdEV6wIyDXz0ynvxCJNxa+stRMkTYDIsu6ZiEVw/v4zm9XpB13UaHBykSCQi64u28SiKbhwiRhlvVtbY/RN6Cnoi3TArWIcbl/0Mt634PS2oXUAUaQczMzTmfEGO5+Xj3qJoNGrPfiaTEeNRvKJY3VQR6jOXS5aVvekIDMR6YXnDF3H/isfxqaU/p7A3RNbJECnscJrGWV/RKDmctI1PJBLIHoESDsVuKYsXr2ykxVPXleiGoVQU7p+7Go+vehq+P38tkZ7hEqaf22tFzMsEa1zyMuz6A30Qi8aQqwFKOCAWX6m5UuA1zhdZS4euSBeUYQCfWPw9+nZDHZWrw8TaikzzzCEsNV1aXA+/B4Y41qNpSLIwE+MlJ7g1XK1nki9iehIoh1DDLnxHWME+i/sRbs4Sp0hwIURaXOSOtjLJjU5KgY4MIGkKqhwStkhxsWtxvahLvhAPjrOYi7DyvCSA2MKN2b4M0Z4RAl3ewrNflkKq5BbXx+QYmrS+9Gl2dHmUTOaNOvMgh4KHeVkSzLfs/0wSRSMI1TkQlWdL3VL3ZyUX/XJA05bgAGHOc1cpiL6U3eWhOUEtyIR1PlIA0uwV8dFqMMGrrq7nBJNMSBjD+SvJ5+HsmugJU4cky3CuNDTlSRACAmoAG/0N0DHSAUP6EBupnTHbi/Ema+RPUr1SL+jiQC1mLN31FOF6YtRJB8VS8JdX/AKuqbmaXuhcDwfiB7Ax2Ahhn1zlM0CaP7kT5WiqT3Qy3VS9EL7T9CVoDdYqnZkoKIhTmwRx/7SZllDA2y5aA1+qu542ndhMm7o2Q3uiHQ2rCfqyaWYrByumL6B7G5bCDZVzRWxhZzYKWIJSUZISKR1n1sxCd7Ibyj3leM+ld8PKxhuprWc9PfHRKzCvbAY8dNFyWDX9crkdB9vFIyRWsTTFsqTLQULGiDECyUQSKr0V+K25D8BC/zKyehJQF6zCI+l+zgmW3YOMreek0iRGbmlBYa2rBlSQH7s7LDA8hIx4LgHRkRi33/WYsgxsZwJGm7CC8w6fU1D1QY2nzL4JlAqUW0phXBNU+CqgPX4Ed3btpOnl06HKVwWGZdivFbZChba7x/VhyPHntTEYL+ZaXE3mhOr4sUU7Ep+QqnjsG/5c9QSOaUjqSXx470/xkfcfpZgeo6ZwE/gUn10OSzXkVr5aPpf5ZU30duwwrdjzO3iu5x1s9lcVHBQF5wSZ9bAnDCE1hFtOtMGuwd20tuUuuqP5DqjESuy1azy40vfbx2fjQ+z6cwMNcHCkh351dBOs792N3G/CzMB02zNKkhhlxsXI1vJWFj9x/O3Hj8FbvW/Rfa330ZW1i+zlr0gu4oiiYokusi8Ozwk1cMnN0R86X4cnT7wJQ7k4NgbqwMttu0lju7dAvWLtQrkR2zOWD3Mc2mFQ66+Bo8PHsK1rK0TSEZhXMQ/qy+sxq2fzYuks8S7LZOl0GmKxGJxtvZCc2W/kXDTLPx3aIvvph4f/Bi92/xt9WoiVaPXJfDXGkR33VMnBxTOagk2cpXV8sfMl2Dn4Dn2jZS3d3nybHRk9qR5nXQELjnvZ+zQ70AjvDR+ndUfWw6a+d0FTvdhSPtOeeaMIeWhcnnA6GWJkTaAGUkYKX+15DT8Y2g9NgSZorboYVFJwxEz9n1eczRNM9jC5j3lOqF6oo8dPvAEPt78A+xNHsSlYi5We0Jhd/0yeUDQSToYIn5yfZ6+GQ+RI8gi2dW+FoUwcFlTOh9oQN0R6hmfPsMk4nYRR15/BZZdBGwb2wY8OPwebe3dhyFuGDRwO5PwUcdjhUPROcjREmoPNrAFy+Hzn87BjcAfd03I33Txj9ckQGRVa4kHi+hVa0I77Pclj9HjnNtg6sBe8mr+orn+G4RFPkJ1pXjf+upAhMy6JM6EncGv3K8gdJMwMNUNLZQt4FA/2JwZgOJ6E+eVNYiQ91vkqrGPXPzB8HGcE6zCsBu3wcHEMCAmyD1E2a1S4dRSZ8SDPco2vGg4lDuGWrjYYzo3AgurLoUmrZ9mYoA2R9+HBw8/Cq/17MeybhvW+Kjdc//TxFuNFISEF+ft+OxkzIL+RwxWvkJ8qbxX42MW392/H/fG9XAI0eOTANvhjx8uQJsJZwTpbQlvuGi87cp9htNvhuLbt7tPfsIghd7f6XW1f0QM5iMC+/jgc7J8GM0IV3I6hrT1cHN2MTYzecynGfY5nXMe43q0lOINFVDnL75ZQGCJespseF2c/Cfn7mQ8WIpvlbN5m/IfxFcc7XAoRV6+vSDl5k7Hjsw5zLsUo+UL2LW+H/Jaf2TB1hnjzK3DK3ezjbaCijL9CfsuvbAWomcTGdzhxHznv/FTgAaSC/Anyt8vLlqDQJDJ+yIn79lKtMe53IJJbtgVO5DUk2d/0BuOdiVpo/ZeTPGWf1ERsGJFjy0YvfVzluhgNiOOGkoFln/SlJTD+v84xo0XRLEU8sRjjWcjvm7wV3Nk3HXWS3rGiCjcXTrSL8SRjLuMmyH+PwnhHzil3e11Rry667AEH0qUuH0enusMRPIZrEr4E8StZe4+TPJcU8DkpdfJtOwm3T7BUl+Eke291qslNTqicbfQ7cX+iVCWm1F8xJI3M3yH/pROrndb9VIkucf9BqevsRH3ZlGzV/Qvkv2BKyPjY8ZQJ2ZT4PwEGABC7GPmEddQ6AAAAAElFTkSuQmCC",
				Base64.DEFAULT);
		// decodeByteArray returns null if the bytes cannot be decoded, in which case the image
		// view simply shows nothing.
		Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length); 
		watermark.setImageBitmap(decodedByte);
		ViewGroup.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		watermark.setLayoutParams(lp);
		// With WRAP_CONTENT, 16 px of padding on each side grows the view by 32 px in each
		// dimension; for example, a 100×50 bitmap gives a 132×82 view.
		watermark.setPadding(16,16,16,16);
		
		StereoGroup stereoGroupWatermark = new StereoGroup(getActivity());
		stereoGroupWatermark.setLayoutParams(new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		StereoLayout stereoLayout = new StereoLayout(getActivity());
		stereoLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		stereoLayout.setAutoPadding(false);
		stereoLayout.setClipChildren(false);
		stereoLayout.addView(watermark);
		stereoGroupWatermark.addView(stereoLayout);
		// Added last, so the watermark is drawn above the GL surface and the other overlays.
		mLayout.addView(stereoGroupWatermark);
		//WaterMark example

		return mLayout;

	} 

	@Override 
	public void onDestroy() {
	    // The parent is torn down first, then the renderer; the null check covers a fragment
	    // destroyed before onCreateView ever ran.
	    super.onDestroy(); 
	    if(mARGeoMoverioStereoRenderer!=null){
	    	mARGeoMoverioStereoRenderer.onSurfaceDestroyed();
	    }
	}

	@Override
	/*
	 * Send the touch events to the renderer
	 */
	public boolean onTouch(View v, MotionEvent event) {

		// Only a press triggers picking at the touch's view coordinates, while moves and releases
		// skip it. Whatever the activity's onTouchEvent returns decides whether the event counts
		// as consumed.
		if (event.getAction() == MotionEvent.ACTION_DOWN){
			mARGeoMoverioStereoRenderer.getObjectAt(event.getX(), event.getY());
		}

		// forward the event to the activity
		return getActivity().onTouchEvent(event);
	}

	@Override
	public ARGeoMoverioStereoRenderer getARGeoRenderer(){
		// Narrows the return type so that callers get the stereo renderer, which is null before
		// onCreateView.
		return mARGeoMoverioStereoRenderer; 
	} 


	//Sets the pupil distance of StereoCore class
	//which deals with the stereo effect
	public void setPupilDistance(float pupilDistance){
		// This is a static call, so the new distance applies to every stereo view in the process,
		// not just this fragment.
		StereoCore.setPupilDistance(pupilDistance);
		// Requires onCreateView to have run, because the renderer is created there.
		mARGeoMoverioStereoRenderer.setPupilDistance(pupilDistance);
		//When the pupildistance changes all the Views within the
		// StereoGroup needs to be updated.
		for(AREntity arEntity : this.getAREntities()) {
			// Only relative entities that carry a widget have a view inside a stereo layout to
			// redraw; all other entities are skipped.
			if(arEntity.getEntityType()==AREntity.ENTITY_RELATIVE && arEntity.getARWidget() != null){
				StereoLayout.getParentStereoLayout(arEntity.getARWidget().getView()).invalidate();
			}
		}
	}


	/** 
	 * Currently the use of a camera is not supported when using ARGeoStereo
	 * 
	 * @param enable
	 */ 

	@Override
	public void setCameraEnable(boolean enable){
		// Ignores the requested value, so the camera stays off after onCreateView's direct call to
		// the parent.
		Log.e(TAG, "You cannot use the camera with ARGeoStereo");
	}


	public PointerHandler getPointerHandler() {
		return mPointerHandler;
	}

	public void setPointerHandler(PointerHandler handler) {
		mPointerHandler = handler;
	}

	protected void notifyZOrderChanged() {
		if (mPointerHandler != null) {
			// Re-sorts the handler's hoverables so their order follows the new z order; without a
			// handler nothing happens.
			mPointerHandler.sortHoverables();
		}
	}
}
