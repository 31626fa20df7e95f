/*
 * Wraps an Android View laid over the AR scene and scales it by distance. setPosition computes the
 * depth and attenuation factors on the calling thread, then posts pivot, position, rotation and
 * scale to the UI thread through the view's context, which must be an Activity. setVisibility is
 * posted the same way.
 */
package net.jalvatec.argeo;

import android.app.Activity;
import android.view.View;

public class ARWidget {

    private View mView;
    // Base depth that would be scaled in AR
    private float mBaseDepth =5.0f;
    // current scale applied to the view
    private float mScale=1.0f;
    /**
     * Kept from the last setPosition call when the base depth is not positive; starts at 1.
     */
    private float mBaseDepthScale=1.0f;
    /**
     * Kept from the last call when the attenuation is not positive; starts at 1.
     */
    private float mDistanceScaleAttenuationScale=1.0f;
    // should we scale or not (e.g. - text or static picture that shouldn't be scaled by AR)
    private boolean mScaleEnable=true;
    private boolean mDepthDirtyFlag;

    public ARWidget(View view) {
        mView=view;
    }

    public View getView() {
        return mView;
    }

    public void setView(View mView) {
        this.mView = mView;
    }

    public float getBaseDepth() {
        return mBaseDepth;
    }

    public void setBaseDepth(float baseDepth) {
        this.mBaseDepth = baseDepth;
    }

    public boolean isScaleEnable() {
        return mScaleEnable;
    }

    public void setScaleEnable(boolean scaleEnable) {
        this.mScaleEnable = scaleEnable;
    }

    public boolean isDepthDirtyFlag() {
        return mDepthDirtyFlag;
    }

    public void setDepthDirtyFlag(boolean mDepthDirtyFlag) {
        this.mDepthDirtyFlag = mDepthDirtyFlag;
    }

    /**
     * Example: distance 5.15, base depth 5 and attenuation 0.1 give depth scale (1 / 5) * 5 = 1
     * and attenuation scale 1 + 5 * 0.1 = 1.5, so the view is drawn at 1.5.
     */
    public void setPosition(final float x, final float y, final float pivotX, final float pivotY, final float rotation, float distance, float distanceScaleAttenuation) {
        if (mScaleEnable){
            if (mBaseDepth >0) {
                mBaseDepthScale = (1 / (distance -0.15f)) * mBaseDepth;
            }

            if (distanceScaleAttenuation > 0) {
                mDistanceScaleAttenuationScale =1+ ((distance -0.15f))*distanceScaleAttenuation;
            }
        }

        ((Activity)mView.getContext()).runOnUiThread(new Runnable () {
            @Override
            public void run() {
                mView.setPivotX(pivotX);
                mView.setPivotY(pivotY);

                mView.setX(x);
                mView.setY(y);
                mView.setRotation(rotation);

                if (mScaleEnable) {
                    mScale = mBaseDepthScale * mDistanceScaleAttenuationScale;
                    mView.setScaleX(mScale);
                    mView.setScaleY(mScale);
                } else {
                    mView.setScaleX(1);
                    mView.setScaleY(1);
                }

            }
        });

    }

    /**
     * Read directly, not posted, so a setVisibility still waiting on the UI thread is not
     * reflected yet.
     */
    public int getVisibility() {
        return mView.getVisibility();
    }

    public void setVisibility(final int visibility) {
        ((Activity)mView.getContext()).runOnUiThread(new Runnable () {
            @Override
            public void run() {
                mView.setVisibility(visibility);
            }
        });
    }

}
