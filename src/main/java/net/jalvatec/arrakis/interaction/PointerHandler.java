package net.jalvatec.arrakis.interaction;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.jalvatec.arrakis.interaction.interfaces.Hoverable;
import net.jalvatec.arrakis.interaction.interfaces.OnPointerListener;

/**
 * This class is responsible to notify all pointeable-contained objects that the
 * pointer is in their area
 */
public class PointerHandler {

	/**
	 * Temp1. for avoid gc
	 */
	protected float mScaleX, mScaleY;

	/**
	 * Temp2. for avoid gc
	 */
	protected View mTempView;
	
	/**
	 * Temp for avoid gc
	 */
	protected int[] mTargetViewLocation = new int[2];
	
	/**
	 * List of all {@link HoverableLayout}
	 */
	protected List<HoverableLayout> mHoverableList = new ArrayList<HoverableLayout>();
	
	/**
	 * Reference to the hovered view
	 */
	protected Hoverable mCurrentHoverable;
	
	/**
	 * Temp object2. for avoid gc
	 */
	protected Hoverable mTempHoverable;

	/**
	 * Temp object for avoid gc
	 */
	protected OnPointerListener mTempOnPointerListener;
	
	/**
	 * Reference to the pointer view center.
	 */
	protected View mPointerView;
	
	/**
	 * Delay to test the container collide with the pointer. 50 milliseconds is
	 * default
	 */
	protected int mTriggerDelayMs = 50;
	
	/**
	 * A thread which listens for the pointer movement
	 */
	protected PointerListenerThread mPointerListenerThread;
	
	/**
	 * Runs each hover dispatch on the UI thread
	 */
	protected Handler mUiHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Pointer handler constructor.
	 * 
	 * @param pointerView
	 *            the view which symbolizes the pointer
	 */
	public PointerHandler(View pointerView) {
		mPointerView = pointerView;
	}

	/**
	 * Clicking the {@link HoverableLayout} item which this handler has last focused
	 */
	public boolean click() {
		if (mCurrentHoverable == null) {
			return false;
		}
		return mCurrentHoverable.getOnPointerListener().onPointerClick(
				(View) mCurrentHoverable);
	}

	/**
	 * Force the handler trigger the event to the first {@link HoverableLayout} focused.
	 */
	protected void dispatchHoverEvent() {
		// Tests the pointer view's centre. For example, at x=100 with width 20 the test point is
		// x=110.
		dispatchHoverEvent(
				mPointerView.getX() + mPointerView.getWidth() / 2,
				mPointerView.getY() + mPointerView.getHeight() / 2);
	}

	/**
	 * Dispatches the hover event data into every {@link HoverableLayout}
	 */
	protected void dispatchHoverEvent(float x, float y) {
		// handle the Hoverables
		for (int i = 0; i < mHoverableList.size(); i++) {
			// List order decides priority. The first hoverable containing the point wins and the
			// loop returns, so views later in the list are not visited in this pass. Call
			// sortHoverables to put nearer views first.
			mTempHoverable = mHoverableList.get(i);
			
			mTempOnPointerListener = mTempHoverable.getOnPointerListener();
			// Hoverables without a pointer listener are skipped entirely and are neither entered
			// nor left.
			if (mTempOnPointerListener == null) {
				continue;
			}
			if (isPointInsideView(x, y, (View) mTempHoverable)) {
				// Enter and out events fire only when the target changes. onPointerHover fires on
				// every pass while the pointer stays inside.
				if (mTempHoverable != mCurrentHoverable) {
					// Switch from layout A to B, and call Exit on A
					if (mCurrentHoverable != null) {
						if (mCurrentHoverable.isPointerHover()) {
							mCurrentHoverable.stopListen();
							mCurrentHoverable.setPointerHover(false);
							mCurrentHoverable.getOnPointerListener().onPointerOut(
									(View) mCurrentHoverable);

							mCurrentHoverable = null;
						}
					}

					// Keeps onPointerOn from firing again for a view that is already marked as
					// hovered.
					if (!mTempHoverable.isPointerHover()) {
						// Enter the new hovered layout
						mTempHoverable.setPointerHover(true);
						mTempOnPointerListener.onPointerOn((View) mTempHoverable);
					}
					// register the last hovered layout
					mCurrentHoverable = mTempHoverable;
				}
				// trigger the hover event
				mTempOnPointerListener.onPointerHover((View) mTempHoverable);
				return;
			} else {
				// out event to the view
				if (mTempHoverable.isPointerHover()) {
					mTempHoverable.setPointerHover(false);
					mTempHoverable.stopListen();
					mTempOnPointerListener.onPointerOut((View) mTempHoverable);
					mCurrentHoverable = null;
				}
			}
		}

	}
	
	/**
	 * Register a target pointable.
	 */
	public void registerPointable(HoverableLayout hoverableLayout) {
		// Duplicates are ignored, so each layout appears at most once.
		if (!mHoverableList.contains(hoverableLayout)) {
			mHoverableList.add(hoverableLayout);
		}
	}
	
	/**
	 * Unregister a pointable.
	 */
	public void unregisterPointable(HoverableLayout hoverableLayout) {
		if (mHoverableList.contains(hoverableLayout)) {
			mHoverableList.remove(hoverableLayout);
		}
	}
	
	/**
	 * Returns all pointable views
	 */
	public List<HoverableLayout> getPointables() {
		return mHoverableList;
	}
	
	/**
	 * Unregister all pointable
	 */
	public void unregisterAllPointables() {
		mHoverableList.clear();
	}
	
	/**
	 * Checks if the point is inside a view
	 */
	protected boolean isPointInsideView(float x, float y, View view) {
		if (view.isShown()) {
			// Cleared before each lookup because the array is shared between calls.
			mTargetViewLocation[0]=0;
			mTargetViewLocation[1]=0;
			view.getLocationOnScreen(mTargetViewLocation);
			
			// a view could scale itself or his parents's, so we combine all the
			// scaling in order to calculate if its hit
			mTempView = view;
			mScaleX = mTempView.getScaleX();
			mScaleY = mTempView.getScaleY();
			// Multiplies the scales of the view and of every ancestor that is a View. For example,
			// 0.5 inside a parent at 0.8 gives 0.4, so a 200 px wide view covers 80 px.
			while (mTempView.getParent() != null
					&& mTempView.getParent() instanceof View) {
				mTempView = (View) mTempView.getParent();
				mScaleX *= mTempView.getScaleX();
				mScaleY *= mTempView.getScaleY();
			}
			// now use the scaling factors to calculate which view will be hit
			// first
			if ((x > mTargetViewLocation[0])
					&& (x < mTargetViewLocation[0]
							+ (view.getWidth() * mScaleX))
					&& (y > mTargetViewLocation[1])
					&& (y < mTargetViewLocation[1] + (view.getHeight() * mScaleY))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts pointer listening for collision with defined trigger delay. Call this function
	 *  on the resume state.
	 */
	public void startListenig() {
		// Stops any running listener first, so only one polling thread dispatches.
		if (mPointerListenerThread != null) {
			mPointerListenerThread.stopListening();
		}
		mPointerListenerThread = new PointerListenerThread();
		mPointerListenerThread.start();
	}
	
	/**
	 * Stops collision listening. Call this function on the pause state.
	 */
	public void stopListenig() {
		mPointerListenerThread.stopListening();
	}
	
	/**
	 * Sort by depth the collision targets
	 */
	public void sortHoverables() {
		// Uses each layout's compareTo. With HoverableStereoLayout the closer layouts come first
		// and win overlapping hits.
		Collections.sort(mHoverableList);
	}
	
	/**
	 * Simple pointer listener thread
	 */
	protected class PointerListenerThread extends Thread {

		private volatile boolean mRunning = true;

		@Override
		public void run() {
			// Only the delay runs on this background thread. Each dispatch is posted to the UI
			// thread, so the hoverable list, the views and the listener callbacks stay on it.
			while (mRunning && !Thread.interrupted()) {
				try {
					Thread.sleep(mTriggerDelayMs);
					mUiHandler.post(new Runnable() {
						public void run() {
							// A dispatch still queued when listening stops is dropped.
							if (mRunning) dispatchHoverEvent();
						}
					});
					
				} catch (InterruptedException e) {
				}
			}
		}

		/**
		 * Stops listening event
		 */
		public void stopListening() {
			// signal all active cicles to stop, before the interruption wakes the thread
			mRunning = false;
			
			// signal thread interruption
			interrupt();
			
			// stop listen all the hoverables
			for (Hoverable hoverable: mHoverableList) {
				// Also cancels every layout's pending long-hover timer.
				hoverable.stopListen();
			}
		}
	}
}
