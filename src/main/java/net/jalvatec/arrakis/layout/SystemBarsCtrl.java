/*
 * Hides or shows a window's system bars by toggling high bits of its layout flags and reapplying
 * the attributes. An exception from setAttributes is logged and printed, not rethrown.
 */
package net.jalvatec.arrakis.layout;

import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

public class SystemBarsCtrl {
	private static final String TAG = "SystemBarsCtrl";
	
	public static void hide(Window window) {
		final WindowManager.LayoutParams attrs = window.getAttributes();
		// device-specific window flag that hides the system bars
		attrs.flags |= 0x80000000;
		try {
			window.setAttributes(attrs);
		} catch (Exception ex) {
			Log.e(TAG, "SystemBarsCtrl threw an Exception. SystemBarsCtrl is guaranteed to work only on a Moverio BT-200 device");
			ex.printStackTrace();
		}
	}
		
	public static void show(Window window) {
		final WindowManager.LayoutParams attrs = window.getAttributes();
		// Clears the top four flag bits, which includes the bit hide sets and any other flag in
		// that range.
		attrs.flags &= 0x0fffffff;
		try {
			window.setAttributes(attrs);
		} catch (Exception ex) {
			Log.e(TAG, "SystemBarsCtrl threw an Exception. SystemBarsCtrl is guaranteed to work only on a Moverio BT-200 device");
			ex.printStackTrace();
		}
	}
}
