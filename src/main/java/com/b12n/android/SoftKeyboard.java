/*
 * Hides the on-screen keyboard for the window named by the token, through the system input method
 * service. The flag 0 asks for no special hide behaviour.
 */
package com.b12n.android;

import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

public final class SoftKeyboard {
	public static void hide(Context context, IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowToken, 0);
	}
	
	private SoftKeyboard() {}
}
