package com.b12n.android;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Finds a child view by resource id and sets its text. It throws if the id is absent or the view
 * has the wrong type.
 */
public final class UIs {
	public static void setLabelText(View view, int resId, String msg) {
		TextView label = view.findViewById(resId);
		label.setText(msg);
	}

	public static void setInputText(View view, int resId, String msg) {
		EditText input = view.findViewById(resId);
		input.setText(msg);
	}
	
	private UIs() {}
}
