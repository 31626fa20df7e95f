package net.jalvatec.arrakis.layout;

/**
 * This class handles various constants, variables and
 * functions involved in the stereoscopic rendering of the
 * Arrakis layout;
 *
 */
public class StereoCore {

	/**
	 * The default distance from the eye of the user to the lens, in meters
	 */
	public static final float DEFAULT_EYE_TO_LENS_DISTANCE = .02F;

	/**
	 * The default pupil distance, in meters
	 */
	public static float DEFAULT_PUPIL_DISTANCE	= .064F;
	
	/**
	 * Offset subtracted from the depth before computing the ocular translation.
	 */
	public static final float DEFAULT_LENS_TO_HEAD_BALANCE_CENTER = .15F;
	
	/**
	 * Both values feed the cached factors below, so change them only through the setters, which
	 * recompute those factors.
	 */
	private static float mEyeToLensDistance = DEFAULT_EYE_TO_LENS_DISTANCE;
	private static float mPupilDistance = DEFAULT_PUPIL_DISTANCE;

	/**
	 * Used in calculation for computational economy reasons.
	 */
	public static final int INVERSE_MJ_CONSTANT = 127500;

	/**
	 * Used in calculation for computational economy reasons.
	 * It is the theoretical measure of a pixel in proportion to the 
	 * the pupil distance. We assume a virtual pixel to be as thick 
	 * as 1/2500 of the distance between the eye pupils.
	 */
	public static final int PUPIL_DISTANCE_TO_SCREEN_PIXELS_RATIO = 2500;

	private static float mConversionFactor;
	private static float mTranslationFactor;
	private static float mDeltaHalfPupilDistance = 0;
	/**
	 * 175 is also what setScreenBaseDepth assigns when the pupil distance equals the default, so
	 * the static block does not need to call it.
	 */
	private static float mScreenBaseDepth = 175;

	static {
		prepareConversionFormula();
	}

	/**
	 * Resets the user's pupil distance to {@link #DEFAULT_PUPIL_DISTANCE}
	 */
	public static void setDefaultPupilDistance() {
		mPupilDistance = DEFAULT_PUPIL_DISTANCE;
		prepareConversionFormula();
		setScreenBaseDepth();
	}

	/**
	 *
	 * @return the current pupil distance in meters
	 */
	public static float getPupilDistance() {
		return mPupilDistance;
	}

	/**
	 * Sets the new user pupil distance that is  used as a multiplier
	 * to calculate the ocular translation that generates 
	 * stereoscopic depth when writing on the screen eye-media;
	 * it is NOT meant to correct the distance between the pupils and 
	 * the screen, which is instead corrected by {@link #setEyeToLensDistance(float)}
	 * 
	 * @param pupilDistance
	 */
	public static void setPupilDistance(float pupilDistance) {
		mPupilDistance = pupilDistance;
		prepareConversionFormula();
		setScreenBaseDepth();
	}

	/**
	 * Sets the default distance of the human eye from the
	 * screen ({@link #DEFAULT_EYE_TO_LENS_DISTANCE})
	 */
	public static void setDefaultEyeToLensDistance() {
		mEyeToLensDistance = DEFAULT_EYE_TO_LENS_DISTANCE;
		prepareConversionFormula();
		setScreenBaseDepth();
	}

	/**
	 *
	 * @return the distance of the screen from the eye
	 */
	public static float getEyeToLensDistance() {
		return mEyeToLensDistance;
	}

	/**
	 * Sets the new distance of the user eye from the screen to optimize
	 * the generation of the depth effect used by {@link StereoLayout#setDepth(float)}
	 * 
	 * @param eyeToLensDistance the distance in meters
	 */
	public static void setEyeToLensDistance(float eyeToLensDistance) {
		mEyeToLensDistance = eyeToLensDistance;
		prepareConversionFormula();
		setScreenBaseDepth();
	}

	/**
	 * With the defaults, delta is 0, conversion is 127500 × 0.15 × 0.064 / 2 = 612 and translation
	 * is 127500 × 0.02 × 0.064 / 2 = 81.6. This must run before setScreenBaseDepth, which reads
	 * delta and conversion.
	 */
	static void prepareConversionFormula() {
		mDeltaHalfPupilDistance = (mPupilDistance - DEFAULT_PUPIL_DISTANCE) /2;
		mConversionFactor = (INVERSE_MJ_CONSTANT * DEFAULT_LENS_TO_HEAD_BALANCE_CENTER) * mPupilDistance /2;
		mTranslationFactor = (mEyeToLensDistance * INVERSE_MJ_CONSTANT) * mPupilDistance /2;
	}

	static void setScreenBaseDepth() {
		// Only a pupil distance other than the default moves the base depth; for example 0.070
		// gives delta 0.003 and 669.375 / 7.5 + 0.15 = 89.4.
		if (Math.abs(mDeltaHalfPupilDistance) > 0) {
			mScreenBaseDepth = mConversionFactor / (Math.abs(mDeltaHalfPupilDistance) * PUPIL_DISTANCE_TO_SCREEN_PIXELS_RATIO) + DEFAULT_LENS_TO_HEAD_BALANCE_CENTER;
		} else {
			mScreenBaseDepth = 175;
		}
	}

	/**
	 * Calculates the ocular translation in pixels to impose on an element 
	 * at a depth {@param depth} for on-the-fly eye-media generation
	 * 
	 * @param depth
	 * @return the number of pixels of ocular translation for the 
	 * 		depth {@param depth}.
	 */
	protected static int calculateDepthPixelsTranslation(float depth) {
		// Below the default pupil distance, depths above base − 1 get no offset, and nearer depths
		// are scaled by 1 − 1/(base − depth).
		float directionFactor = (mDeltaHalfPupilDistance >= 0)? 1 : (mScreenBaseDepth < depth + 1)? 0 : 1 - 1 / (mScreenBaseDepth - depth);
		// Depth 3 with the defaults gives −round(81.6 / 2.85) = −29. Depth must differ from 0.15,
		// where the division yields infinity.
		return -Math.round(mTranslationFactor / (depth - DEFAULT_LENS_TO_HEAD_BALANCE_CENTER) * directionFactor);
	}
	
	public static float getScreenBaseDepth() {
		return mScreenBaseDepth;
	}
}
