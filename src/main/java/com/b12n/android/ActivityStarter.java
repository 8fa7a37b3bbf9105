/*
 * Contract for launching another activity and getting its result back through a callback instead
 * of a request code.
 */
package com.b12n.android;

import android.content.Intent;

public interface ActivityStarter {

	public void startActivityForResult(Intent intent, ActivityResultHandler activityResultHandler);

	public interface ActivityResultHandler {

		public void onActivityResultReceived(int resultCode, Intent data);

	}

}
