/*
 * Base activity that lets callers pass a callback instead of managing request codes themselves.
 * Each request takes a fresh code from one counter shared by activity results and permission
 * requests, and stores its handler under that code. The matching framework callback then removes
 * that handler and invokes it. The counter and maps are created in onCreate, so these methods must
 * not be called before it.
 */
package com.b12n.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class B12nActivity extends AppCompatActivity
implements ActivityStarter, PermissionRequester, UiThreadAccessor {

	/**
	 * Shared by both kinds of request so they never reuse each other's codes within this instance;
	 * it starts at 1.
	 */
	private AtomicInteger nextRequestCode;

	private Map<Integer, ActivityResultHandler> activityResultHandlerMap;

	private Map<Integer, RequestPermissionsResultHandler> requestPermissionsResultHandlerMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Handlers live only in this instance, so after the activity is recreated, results for
		// earlier requests find no entry and are ignored.
		nextRequestCode = new AtomicInteger(1);
		activityResultHandlerMap = new Hashtable<Integer, ActivityResultHandler>();
		requestPermissionsResultHandlerMap = new Hashtable<Integer, RequestPermissionsResultHandler>();
	}

	@Override
	public void startActivityForResult(Intent intent, ActivityResultHandler activityResultHandler) {
		// A code is used up even when no handler is given; its result then arrives with no entry
		// and is dropped.
		int requestCode = nextRequestCode.getAndIncrement();
		if (activityResultHandler != null) {
			activityResultHandlerMap.put(requestCode, activityResultHandler);
		}
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Removing the entry means each handler runs at most once, and a code this class never
		// issued simply finds nothing.
		ActivityResultHandler activityResultHandler = activityResultHandlerMap.remove(requestCode);
		if (activityResultHandler != null) {
			activityResultHandler.onActivityResultReceived(resultCode, data);
		}
	}

	@Override
	public void requestPermissions(String[] permissions, RequestPermissionsResultHandler requestPermissionsResultHandler) {
		// Uses the same counter as activity starts; for example, after one startActivityForResult
		// that took code 1, this request gets code 2.
		int requestCode = nextRequestCode.getAndIncrement();
		if (requestPermissionsResultHandler != null) {
			requestPermissionsResultHandlerMap.put(requestCode, requestPermissionsResultHandler);
		}
		requestPermissions(permissions, requestCode);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		RequestPermissionsResultHandler requestPermissionsResultHandler = requestPermissionsResultHandlerMap.remove(requestCode);
		if (requestPermissionsResultHandler != null) {
			requestPermissionsResultHandler.onRequestPermissionsResult(permissions, grantResults);
		}
	}

}
