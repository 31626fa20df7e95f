/*
 * Ties one augmented-reality item to either a geographic or a device-relative position, turns that
 * position into scene coordinates, and places a 3D object and a screen widget from them.
 * recalculateARAbsoluteCoordinates or recalculateARRelativeCoordinates runs first to fill
 * coordinates and distances and clear the dirty flags. recalculateARScreenCoordinates then
 * projects them through the view, projection and viewport shared in the fragment's data, and
 * invalidateObject3D and invalidateARWidget use the results. Items farther than the fragment's
 * maxScalingDistance are pulled in to that distance along the same direction.
 */
package net.jalvatec.argeo;

import android.view.View;

import net.jalvatec.argeo.interfaces.OnAREntityLocationChangedListener;

import rajawali.Object3D;
import rajawali.util.GLU;

/**
 * A class that encapsulates {@link LocationAbsolute} and {@link ARWidget} and provides some functionality.
 * 
 * @see LocationAbsolute
 * @see ARWidget
 * 
 * */
public class AREntity implements Comparable<AREntity>{
	
	/** An entity that does not rotate */
	public static final int ROTATION_NONE = 0;
	/** An entity whose rotation snaps to the nearest multiple of 90 degrees */
	public static final int ROTATION_AXIS = 1;
	/** An entity that rotates freely to follow the device roll */
	public static final int ROTATION_FULL = 2;
	/**
	 * Chooses how invalidateARWidget turns device roll into widget rotation. ROTATION_NONE matches
	 * no switch case, so the rotation keeps its last value, which starts at 0.
	 */
	private int mWidgetRotationType = ROTATION_FULL;
	
	public static final int ENTITY_ABSOLUTE = 0;
	private int mEntityType = ENTITY_ABSOLUTE;
	
	public static final int ENTITY_RELATIVE = 1;
	
	/** Entity belongs to no category */
	public static final int CATEGORY_NONE = -1;
	/** Entity is visible */
	public static final int VISIBLE = 0; 
	/** Entity is not visible */
	public static final int INVISIBLE = -1; 
	
	private long mCategory = CATEGORY_NONE;
	private int mVisibility = VISIBLE;
	
	/**
	 * Both flags start true, so a new entity reports that it needs a coordinate pass. Either
	 * recalculation method clears both.
	 */
	protected boolean arLocationAbsoluteDirtyFlag = true;
	protected boolean arLocationRelativeDirtyFlag = true;
	
	private ARGeoFragment mARGeoFragment;
	private LocationAbsolute mLocationAbsolute;
	private LocationRelative mLocationRelative;
	private Object3D mObject3D;
	private ARWidget mARWidget;
	private boolean mVisibleByDistance = true;
	private boolean mVisibleByCategory = true;
	private boolean mObject3DRendered = false;
	private boolean mARWidgetRendered = false;
	
	/**
	 * Offsets from the device's current location, shrunk by the distance ratio when the entity is
	 * too far. Only recalculateARAbsoluteCoordinates uses them.
	 */
	private double mRelativeLatitude;
	private double mRelativeLongitude;
	private double mRelativeAltitude;

	/**
	 * Scene axes come either from negated latitude, longitude and altitude, or from relative Z, X
	 * and Y. They are always handed on in the order (Y, Z, X).
	 */
	private double mARX;
	private double mARY;
	private double mARZ;
	
	/**
	 * The Raw fields keep unclamped distances. mARDistance3d is clamped to maxScalingDistance and
	 * drives scaling, while the raw 3D distance drives sorting.
	 */
	private double mARDistanceFlat;
	private double mARDistanceFlatRaw;
	private double mARDistanceVerticalRaw;
	private double mARDistance3d;
	private double mARDistance3dRaw;
	private double mDistanceToMaxScaleDistanceRatio;
	
	private float mDistanceScaleAttenuation = 0f;
	
	/**
	 * gluProject fills this with window x, y and depth, and invalidateARWidget reads it.
	 */
	private double[] mARScreenCoordinates = new double[3];
	
	/**
	 * These values are overwritten the first time invalidateARWidget positions the widget with a
	 * viewport present.
	 */
	private float mWidgetPivotX = -1000;
	private float mWidgetPivotY = -1000;
	private float mWidgetX = -1000;
	private float mWidgetY = -1000;
	private float mRequiredRotation = 0f;
	private float mWidgetRotation = 0f;
	
	private OnAREntityLocationChangedListener mOnAREntityLocationChangedListener;
	
	/**
	 * Constructor
	 * @param fragment
	 */
	public AREntity(ARGeoFragment fragment) {
		mARGeoFragment = fragment;
	}
	
	/**
	 * Constructor
	 * @param fragment
	 * @param location
	 * @param locationRelative
	 * @param object3D
	 * @param widget
	 */
	public AREntity(ARGeoFragment fragment, LocationAbsolute location, LocationRelative locationRelative, Object3D object3D, ARWidget widget) {
		mARGeoFragment = fragment;
		mLocationAbsolute = location;
		mLocationRelative = locationRelative;
		mObject3D = object3D;	
		mARWidget = widget;
	}
	
	public LocationAbsolute getLocationAbsolute() {
		return mLocationAbsolute;
	}
	
	/**
	 * Only marks the entity dirty; nothing is recomputed until recalculateARAbsoluteCoordinates
	 * runs.
	 */
	public void setLocationAbsolute(LocationAbsolute location) {
		mLocationAbsolute = location;
		arLocationAbsoluteDirtyFlag = true;
	}
	
	public LocationRelative getLocationRelative() {
		return mLocationRelative;
	}
	
	public void setLocationRelative(LocationRelative location) {
		mLocationRelative = location;
		arLocationRelativeDirtyFlag = true;
	}
	
	public Object3D getObject3D() {
		return mObject3D;
	}
	
	public void setObject3D(Object3D object3D) {
		mObject3D = object3D;
	}
	
	public ARWidget getARWidget() {
		return mARWidget;
	}
	
	public void setARWidget(ARWidget widget) {
		mARWidget = widget;
	}
	
	public boolean isVisibleByDistance() {
		return mVisibleByDistance;
	}
	
	public void setVisibleByDistance(boolean visibleByDistance) {
		mVisibleByDistance = visibleByDistance;
	}
	
	public boolean isVisibleByCategory() {
		return mVisibleByCategory;
	}
	
	public void setVisibleByCategory(boolean visibleByCategory) {
		mVisibleByCategory = visibleByCategory;
	}
	
	public boolean isVisibleByFilters() {
		if (mVisibleByDistance && mVisibleByCategory) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Unlike isVisibleByFilters, this also requires the explicit visibility to equal VISIBLE, so
	 * any other value hides the entity.
	 */
	public boolean isVisible() {
		if (mVisibleByDistance && mVisibleByCategory && mVisibility == VISIBLE) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isObject3DRendered() {
		return mObject3DRendered;
	}
	
	public void setObject3DRendered(boolean rendered) {
		mObject3DRendered = rendered;
	}
	
	public boolean isARWidgetRendered() {
		return mARWidgetRendered;
	}
	
	public void setARWidgetRendered(boolean rendered) {
		mARWidgetRendered = rendered;
	}
	
	public double getARX() {
		return mARX;
	}
	
	public double getARY() {
		return mARY;
	}
	
	public double getARZ() {
		return mARZ;
	}
	
	public double getARDistanceFlat() {
		return mARDistanceFlat;
	}
	
	public double getARDistanceFlatRaw() {
		return mARDistanceFlatRaw;
	}
	
	public double getARDistance3d() {
		return mARDistance3d;
	}
	
	public double getARDistance3dRaw() {
		return mARDistance3dRaw;
	}
	
	public double[] getARScreenCoordinates() {
		return mARScreenCoordinates;
	}

	public boolean getARLocationAbsoluteDirtyFlag() {
		return arLocationAbsoluteDirtyFlag;
	}
	
	public void setARLocationAbsoluteDirtyFlag(boolean dirty) {
		arLocationAbsoluteDirtyFlag = dirty;
	}
	
	public void invalidateLocationAbsolute() {
		arLocationAbsoluteDirtyFlag = true;
	}
	
	public boolean getARLocationRelativeDirtyFlag() {
		return arLocationRelativeDirtyFlag;
	}
	
	public void setARLocationRelativeDirtyFlag(boolean dirty) {
		arLocationRelativeDirtyFlag = dirty;
	}
	
	public void invalidateLocationRelative() {
		arLocationRelativeDirtyFlag = true;
	}
	
	public OnAREntityLocationChangedListener getOnAREntityLocationChangedListener() {
		return mOnAREntityLocationChangedListener;
	}
	
	public void setOnAREntityLocationChangedListener(OnAREntityLocationChangedListener listener) {
		mOnAREntityLocationChangedListener = listener;
	}

	public long getCategory() {
		return mCategory;
	}
	
	public void setCategory(long category) {
		mCategory = category;
	}

	public void recalculateARAbsoluteCoordinates() {
		
		// Requires mLocationAbsolute to be set and the fragment's current location to be non-null,
		// since every offset is measured from it.
		mRelativeLatitude = mLocationAbsolute.getRelativeLatitude(mARGeoFragment.data.currentLocation);
		mRelativeLongitude = mLocationAbsolute.getRelativeLongitude(mARGeoFragment.data.currentLocation);
		mRelativeAltitude = mLocationAbsolute.getRelativeAltitude(mARGeoFragment.data.currentLocation);
		// distanceTo ignores altitude, so the vertical offset is combined with it below to form
		// the 3D distance.
		mARDistanceFlat = mARGeoFragment.data.currentLocation.distanceTo(mLocationAbsolute.getLocation());
		mARDistanceFlatRaw = mARDistanceFlat;
		mARDistanceVerticalRaw = Math.abs(mRelativeAltitude);
		mARDistance3d = Math.sqrt(mARDistanceFlatRaw * mARDistanceFlatRaw + mARDistanceVerticalRaw * mARDistanceVerticalRaw);
		mARDistance3dRaw = mARDistance3d;

		// Example: with maxScalingDistance 50 and a raw 3D distance of 200, the ratio is 4. Each
		// offset is divided by 4, so the entity sits 50 away in the same direction while
		// mARDistance3dRaw stays 200.
		if (mARDistance3d > mARGeoFragment.data.maxScalingDistance) {
			mARDistance3d = mARGeoFragment.data.maxScalingDistance;
			mDistanceToMaxScaleDistanceRatio = mARDistance3dRaw / mARGeoFragment.data.maxScalingDistance;
			mRelativeLatitude /= mDistanceToMaxScaleDistanceRatio;
			mRelativeLongitude /= mDistanceToMaxScaleDistanceRatio;
			mRelativeAltitude /= mDistanceToMaxScaleDistanceRatio;
		} 

		// A fixed meters-per-degree factor turns degree offsets into meters, and latitude is
		// negated for X. For example, a latitude offset of 0.0001 degrees gives X = -11.112.
		mARX = -mRelativeLatitude * ARGeoData.METERS_IN_ONE_EARTH_DEGREE_APPROXIMATION; 
		mARY = mRelativeLongitude * ARGeoData.METERS_IN_ONE_EARTH_DEGREE_APPROXIMATION; 
		mARZ = mRelativeAltitude; 
		
		// Moving the entity makes the widget's stored depth stale.
		if (mARWidget != null) mARWidget.setDepthDirtyFlag(true);
		
		// Both flags are cleared whichever location kind was recalculated.
		arLocationAbsoluteDirtyFlag = false;
		arLocationRelativeDirtyFlag = false;
		
		// The listener is called only after coordinates and flags are final, so it can read them.
		if (mOnAREntityLocationChangedListener != null) {
			mOnAREntityLocationChangedListener.onAREntityLocationChanged(this);
		}
		
	}
	
	public void recalculateARRelativeCoordinates() {

		// Relative locations treat Z and Y as the horizontal plane and X as vertical. For example,
		// Z=30, Y=40, X=0 gives flat and 3D distances of 50.
		mARDistanceFlat = Math.sqrt(mLocationRelative.getZ()*mLocationRelative.getZ() + mLocationRelative.getY()*mLocationRelative.getY());
		mARDistanceFlatRaw = mARDistanceFlat;
		mARDistanceVerticalRaw = Math.abs(mLocationRelative.getX());
		mARDistance3d = Math.sqrt(mARDistanceFlatRaw * mARDistanceFlatRaw + mARDistanceVerticalRaw * mARDistanceVerticalRaw);
		mARDistance3dRaw = mARDistance3d;

		if (mARDistance3d > mARGeoFragment.data.maxScalingDistance) {
			mARDistance3d = mARGeoFragment.data.maxScalingDistance;
			mDistanceToMaxScaleDistanceRatio = mARDistance3dRaw / mARGeoFragment.data.maxScalingDistance;
			// Uses the same shrinking as the absolute case. With maxScalingDistance 50, Z=60 and
			// Y=80 give distance 100 and ratio 2, so mARX becomes 30.
			mARX = mLocationRelative.getZ() / mDistanceToMaxScaleDistanceRatio;
			mARY = mLocationRelative.getX() / mDistanceToMaxScaleDistanceRatio;
			mARZ = mLocationRelative.getY() / mDistanceToMaxScaleDistanceRatio;
		} else {
			mARX = mLocationRelative.getZ();
			mARY = mLocationRelative.getX(); 
			mARZ = mLocationRelative.getY(); 
		}
		
		if (mARWidget != null) mARWidget.setDepthDirtyFlag(true);
		
		arLocationAbsoluteDirtyFlag = false;
		arLocationRelativeDirtyFlag = false;
		
		if (mOnAREntityLocationChangedListener != null) {
			mOnAREntityLocationChangedListener.onAREntityLocationChanged(this);
		}
		
	}
	
	public void invalidateObject3D() {
		// Requires mObject3D to be non-null. The engine receives (Y, Z, X), the same order used
		// for screen projection.
		mObject3D.setPosition(mARY, mARZ, mARX);
		// Scale grows linearly with the clamped distance: attenuation 0.02 at distance 50 gives
		// scale 2. Zero attenuation leaves the scale untouched.
		if (mDistanceScaleAttenuation != 0f) mObject3D.setScale(1 + getARDistance3d() * mDistanceScaleAttenuation);
	}
	
	public void invalidateARWidget() {
		// Reads the result of the latest recalculateARScreenCoordinates and requires mARWidget to
		// be non-null.
		if (mARScreenCoordinates != null) {
			// A projected depth beyond 1 means the point lies outside the view frustum
			if (mARScreenCoordinates[2] > 1) {
				// Visibility is set only when it differs, so repeated frames do not reissue the
				// same view change.
				if (mARWidget.getVisibility() == View.VISIBLE) mARWidget.setVisibility(View.GONE);
			} else {
				if (mARWidget.getVisibility() != View.VISIBLE) mARWidget.setVisibility(View.VISIBLE);
				
				if (mARGeoFragment.data.viewport != null) {
					
					mWidgetPivotX = mARWidget.getView().getWidth()/2;
					mWidgetPivotY = mARWidget.getView().getHeight()/2;
					
					mWidgetX = (float) mARScreenCoordinates[0] - (mARWidget.getView().getWidth()/2);
					// Window y grows upward from the viewport bottom while view y grows downward,
					// so y is flipped against the viewport height in viewport[3]. For example,
					// height 1000, projected y 300 and widget height 100 give 1000 - 300 - 50 =
					// 650.
					mWidgetY = mARGeoFragment.data.viewport[3] - (int) mARScreenCoordinates[1] - (mARWidget.getView().getHeight()/2);
					
					if (mARGeoFragment.data.orientationVector != null) {
						// The third orientation component, in radians, is negated and converted to
						// degrees.
						mRequiredRotation = (float) Math.toDegrees(-mARGeoFragment.data.orientationVector[2]);
						switch (mWidgetRotationType) {
							case(ROTATION_AXIS):
								// Snapping happens only inside 60-degree bands around each right
								// angle. At 45 degrees, for example, no branch matches and the
								// previous rotation is kept, which stops flicker near band edges.
								if (mRequiredRotation > -30f && mRequiredRotation < 30f) {
									mWidgetRotation = 0f;
								} else if (mRequiredRotation > 60f && mRequiredRotation < 120f) {
									mWidgetRotation = 90f;
								} else if (mRequiredRotation > 150f || mRequiredRotation < -150f) {
									mWidgetRotation = 180f;
								} else if (mRequiredRotation > -120f && mRequiredRotation < -60f) {
									mWidgetRotation = 270f;
								}
								break;
							case(ROTATION_FULL):
								mWidgetRotation = mRequiredRotation;
								break;
						}
					}
					
					// The clamped 3D distance and the attenuation are passed along with position,
					// pivot and rotation.
					mARWidget.setPosition(mWidgetX, mWidgetY, mWidgetPivotX, mWidgetPivotY, 
							mWidgetRotation, (float) mARDistance3d, mDistanceScaleAttenuation);
				}
			}
		}
	}
	
	public void recalculateARScreenCoordinates() {
		// Projects in the same (Y, Z, X) order as the 3D object and writes into
		// mARScreenCoordinates. Call it after a coordinate recalculation and before
		// invalidateARWidget.
		GLU.gluProject(mARY, mARZ, mARX, 
				mARGeoFragment.data.viewMatrix.getDoubleValues(), 0, 
				mARGeoFragment.data.projectionMatrix.getDoubleValues(), 0, 
				mARGeoFragment.data.viewport, 0, mARScreenCoordinates, 0);
	}

	public int getWidgetRotationType() {
		return mWidgetRotationType;
	}

	public void setWidgetRotationType(int rotationType) {
		mWidgetRotationType = rotationType;
	}

	public int getEntityType() {
		return mEntityType;
	}

	public void setEntityType(int entityType) {
		mEntityType = entityType;
	}

	public int getVisibility() {
		return mVisibility;
	}

	public void setVisibility(int visibility) {
		mVisibility = visibility;
	}

	public float getDistanceScaleAttenuation() {
		return mDistanceScaleAttenuation;
	}

	public void setDistanceScaleAttenuation(float distanceScaleAttenuation) {
		mDistanceScaleAttenuation = distanceScaleAttenuation;
	}
	
	/**
	 * Sorting puts entities with a larger raw 3D distance first; equal distances compare equal.
	 */
	@Override
	public int compareTo(AREntity another) {
		if (another.equals(this)) {
			return 0;
		} else {
			// The operands are swapped from the usual order, which is what makes larger distances
			// sort first.
			return Double.compare(another.getARDistance3dRaw(), getARDistance3dRaw());
		}
	}

}
