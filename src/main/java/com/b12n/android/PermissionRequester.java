/*
 * Asks for runtime permissions and hands the grant results back to a handler.
 */
package com.b12n.android;

public interface PermissionRequester {
	public interface RequestPermissionsResultHandler {
		void onRequestPermissionsResult(String[] permissions, int[] grantResults);
	}

	void requestPermissions(String[] permissions, RequestPermissionsResultHandler handler);
}
