/*
 * Lifecycle stages that B12nApp records for each activity, along with the time of the change.
 */
package com.b12n.android;

public enum ActivityState {

	CREATED,
	STARTED,
	RESUMED,
	PAUSED,
	STOPPED,
	DESTROYED

}
