package net.jalvatec.arrakis.interaction;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import net.jalvatec.arrakis.interaction.interfaces.Hoverable;
import net.jalvatec.arrakis.interaction.interfaces.OnPointerListener;
import net.jalvatec.arrakis.interaction.interfaces.OnPointerLongHoverListener;

/**
 * Base hoverable view
 */
public class HoverableLayout extends FrameLayout implements Hoverable, Comparable<Hoverable> {

	/**
	 * A lock object used to synchronize pointer traffic.
	 */
	private final Object mPointerLock = new Object();
	
	/**
	 * Reference to the attached pointer listener
	 */
	private OnPointerListener mOnPointerListener;

	/**
	 * Reference to the internally attached pointer listener
	 */
	private OnPointerListener mInternalOnPointerListener;

	/**
	 * Reference to the attached pointer long hover listener
	 */
	private OnPointerLongHoverListener mOnPointerLongHoverListener;

	/**
	 * Flag if the view is currently hovered by a pointer
	 */
	private boolean mIsPointerHover = false;

	/**
	 * Flag if the view is active for pointers
	 */
	private boolean mHoverable = true;

	/**
	 * The hover trigger delay
	 */
	private int mLongHoverDelay = 1000;

	/**
	 * Hover trigger thread reference
	 */
	private PointerLongHoverListenerThread mPointerLongHoverListenerThread;

	/**
	 * Context reference
	 */
	private Context mContext;

	/**
	 * Simple pointer listener thread
	 */
	private class PointerLongHoverListenerThread extends Thread {
		@Override
		public void run() {
			try {
				// The long-hover callback fires only after the full delay passes without an
				// interrupt. An interrupt from stopListen ends the wait quietly and nothing is
				// posted.
				sleep(mLongHoverDelay);
				if (mOnPointerLongHoverListener != null) {
					((Activity) mContext).runOnUiThread(new Runnable() {
						public void run() {
							// Checked again on the UI thread because the pointer may have left
							// during the delay or before the runnable ran.
							if (mIsPointerHover) {
								mOnPointerLongHoverListener
										.onPointerLongHover(HoverableLayout.this);
							}
						}
					});
				}
			} catch (InterruptedException e) {
			}
		}
		
		/**
		 * Stops listening the pointer
		 */
		public void stopListen() {
			interrupt();
		}
	}

	/**
	 * Init the view
	 */
	private void init(Context context) {
		init(context, null);
	}

	/**
	 * Init the view
	 */
	private void init(Context context, AttributeSet attrs) {
		mContext = context;
		// A do-nothing default, so the internal listener can always delegate without a null check.
		// setOnPointerListener replaces it.
		mOnPointerListener = new OnPointerListener() {
			@Override
			public boolean onPointerOut(View v) {
				return false;
			}

			@Override
			public boolean onPointerOn(View v) {
				return false;
			}

			@Override
			public boolean onPointerHover(View v) {
				return false;
			}

			@Override
			public boolean onPointerClick(View v) {
				return false;
			}
		};

		if (attrs != null) {
			// Reads the "longPressDelay" attribute from the app's custom attribute namespace. It
			// falls back to the same 1000 ms as the field default.
			mLongHoverDelay = attrs.getAttributeIntValue(
					"http://schemas.android.com/apk/res-auto",
					"longPressDelay", 1000);
		}

		// Wraps the user listener so that setHoverable(false) suppresses every event, and so that
		// entering and leaving start and cancel the long-hover timer.
		mInternalOnPointerListener = new OnPointerListener() {

			@Override
			public boolean onPointerHover(View v) {
				if (mHoverable) {
					return mOnPointerListener.onPointerHover(v);
				} else {
					return false;
				}
			}

			@Override
			public boolean onPointerOn(View v) {
				if (mHoverable) {
					// Entering restarts the timer. Any earlier thread is interrupted before a new
					// one starts, so only the newest countdown can fire.
					synchronized (mPointerLock) {
						if (mPointerLongHoverListenerThread != null) {
							mPointerLongHoverListenerThread.stopListen();
						}
						mPointerLongHoverListenerThread = new PointerLongHoverListenerThread();
						mPointerLongHoverListenerThread.start();
					}
					return mOnPointerListener.onPointerOn(v);
				} else {
					return false;
				}
			}

			@Override
			public boolean onPointerOut(View v) {
				if (mHoverable) {
					// Leaving cancels the pending long hover before the user listener is told. There is
					// none when the pointer entered while the view was not hoverable.
					synchronized (mPointerLock) {
						if (mPointerLongHoverListenerThread != null) {
							mPointerLongHoverListenerThread.stopListen();
						}
					}
					return mOnPointerListener.onPointerOut(v);
				} else {
					return false;
				}
			}

			@Override
			public boolean onPointerClick(View v) {
				if (mHoverable) {
					return mOnPointerListener.onPointerClick(v);
				} else {
					return false;
				}
			}
		};
	}

	@Override
	public OnPointerListener getOnPointerListener() {
		// Callers get the internal wrapper, not the listener passed to setOnPointerListener, so
		// the hoverable flag and the timer always apply.
		return mInternalOnPointerListener;
	}

	@Override
	public void setOnPointerListener(OnPointerListener onPointerListener) {
		this.mOnPointerListener = onPointerListener;
	}

	@Override
	public boolean isPointerHover() {
		return mIsPointerHover;
	}

	@Override
	public void setPointerHover(boolean isPointerHover) {
		this.mIsPointerHover = isPointerHover;
	}

	/**
	 * Returns the long hover listener
	 */
	public OnPointerLongHoverListener getOnPointerStareListener() {
		return mOnPointerLongHoverListener;
	}

	/**
	 * Sets the long hover listener
	 */
	public void setOnPointerLongHoverListener(
			OnPointerLongHoverListener onPointerLongHoverListener) {
		this.mOnPointerLongHoverListener = onPointerLongHoverListener;
	}

	public boolean isHoverable() {
		return mHoverable;
	}

	/**
	 * Sets this view hoverable or not
	 */
	public void setHoverable(boolean hoverable) {
		this.mHoverable = hoverable;
	}

	/**
	 * Returns the long hover delay in milliseconds
	 */
	public int getLongHoverDelay() {
		return mLongHoverDelay;
	}

	/**
	 * Sets the long hover delay in milliseconds
	 */
	public void setLongHoverDelay(int longHoverDelay) {
		mLongHoverDelay = longHoverDelay;
	}

	@Override
	public int compareTo(Hoverable another) {
		// All plain layouts compare equal. Since Collections.sort is stable, sorting keeps their
		// registration order.
		return 0;
	}
	
	/**
	 * Constructor
	 */
	public HoverableLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Constructor
	 */
	public HoverableLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Constructor
	 */
	public HoverableLayout(Context context) {
		super(context);
		init(context);
	}

	@Override
	public void stopListen() {
		// The thread field stays null until the pointer first enters this view.
		if (mPointerLongHoverListenerThread != null) {
			mPointerLongHoverListenerThread.stopListen();
		}
		
	}
}
