package net.jalvatec.arrakis.interaction;

import android.view.KeyEvent;

/**
 * A generic hardware keys handler
 */
public abstract class HardwareKeysHandler {
	/**
	 * Accept a KeyEvent
	 */
	public final boolean handleKeyEvent(int keyCode, KeyEvent event) {

		// Only back, menu and volume keys are routed to a hook. The returned value tells the
		// caller whether the event was consumed.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			return onKeyBack(keyCode, event);

		case KeyEvent.KEYCODE_MENU:
			return onKeyMenu(keyCode, event);

		case KeyEvent.KEYCODE_VOLUME_DOWN:
			return onKeyVolumeDown(keyCode, event);

		case KeyEvent.KEYCODE_VOLUME_UP:
			return onKeyVolumeUp(keyCode, event);

		// Any other key code is reported as not consumed, so the caller can pass it on.
		default:
			return false;
		}
	}

	/**
	 * Override to handle KEYCODE_VOLUME_UP 
	 */
	public boolean onKeyVolumeUp(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Override to handle KEYCODE_VOLUME_DOWN
	 */
	public boolean onKeyVolumeDown(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Override to handle KEYCODE_BACK
	 */
	public boolean onKeyBack(int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * Override to handle KEYCODE_MENU
	 */
	public boolean onKeyMenu(int keyCode, KeyEvent event) {
		return false;
	}
}
