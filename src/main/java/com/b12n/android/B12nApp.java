/*
 * Application subclass that owns the Guice injector used across this package and records each live
 * activity's latest lifecycle state with a timestamp. The constructor stores a static instance and
 * builds the injector from four fixed modules plus any that a subclass passes in. onCreate
 * installs a process-wide uncaught-exception handler and the lifecycle callbacks that keep the
 * state map current. Both the handler and getCurrentActivity scan that map for the STARTED or
 * RESUMED activity with the newest timestamp.
 */
package com.b12n.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.b12n.common.util.HashModule;
import com.b12n.common.util.HmacModule;
import com.b12n.common.util.Lists;
import com.b12n.common.util.Pair;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Map.Entry;

public class B12nApp extends Application {

	/**
	 * Set in the constructor, so getInstance returns null until the application object has been
	 * created.
	 */
	private static B12nApp instance;

	private final Injector injector;

	/**
	 * Maps each activity to its latest state and the wall-clock millis of that change; an entry is
	 * removed when its activity is destroyed.
	 */
	private final Map<Activity, Pair<ActivityState, Long>> activityStateMap;

	public static B12nApp getInstance() {
		return instance;
	}

	public Injector getInjector() {
		return injector;
	}

	public B12nApp(Module... modules) {
		instance = this;
		// The fixed modules come first and the subclass modules are appended. Guice refuses
		// duplicate bindings, so a subclass module cannot bind Codec or Gson a second time.
		injector =
				Guice.createInjector(
						Lists.join(
								Arrays.<Module>asList(
										new CodecModule(),
										new GsonModule(),
										new HashModule(),
										new HmacModule()),
										Arrays.asList(modules)));
		activityStateMap = new Hashtable<Activity, Pair<ActivityState, Long>>();
	}

	@Override
	public void onCreate() {
		// Replaces the default handler for every thread in the process. Because it is installed
		// before super.onCreate, exceptions thrown during the rest of startup already reach it.
		Thread.setDefaultUncaughtExceptionHandler(
				new Thread.UncaughtExceptionHandler() {

					@Override
					public void uncaughtException(final Thread thread, final Throwable throwable) {
						// Prefer the most recently started or resumed activity that can handle the exception
						Entry<Activity, Pair<ActivityState, Long>> selectedActivity = null;
						for (Entry<Activity, Pair<ActivityState, Long>> entry : activityStateMap.entrySet()) {
							if (entry.getKey() instanceof CanHandleUncaughtException
									&& (entry.getValue().getA() == ActivityState.STARTED
									|| entry.getValue().getA() == ActivityState.RESUMED)) {
								// The strict comparison keeps the entry found first when
								// timestamps tie. For example, entries stamped 1000 ms and 1500 ms
								// select the 1500 ms one.
								if (selectedActivity == null ||
										entry.getValue().getB() > selectedActivity.getValue().getB()) {
									selectedActivity = entry;
								}
							}
						}

						// The chosen activity's handler is posted to its UI thread, not called on
						// the thread that threw.
						if (selectedActivity != null) {
							final Activity activity = selectedActivity.getKey();
							activity.runOnUiThread(
									new Runnable() {

										@Override
										public void run() {
											((CanHandleUncaughtException)activity).handleUncaughtException(thread, throwable);
										}

									});
						} else {
							// When no started or resumed activity implements
							// CanHandleUncaughtException, the report goes to the
							// CrashReportSender, which one of the modules must bind.
							getInjector().getInstance(CrashReportSender.class).sendCrashReport(thread, throwable);
						}
					}

				});
		super.onCreate();
		registerActivityLifecycleCallbacks(
				new ActivityLifecycleCallbacks() {

					@Override
					public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
						// Each callback replaces the entry with a new pair, so the timestamp
						// always marks the most recent transition.
						activityStateMap.put(activity, new Pair<ActivityState, Long>().setA(ActivityState.CREATED).setB(System.currentTimeMillis()));
					}

					@Override
					public void onActivityStarted(Activity activity) {
						activityStateMap.put(activity, new Pair<ActivityState, Long>().setA(ActivityState.STARTED).setB(System.currentTimeMillis()));
					}

					@Override
					public void onActivityResumed(Activity activity) {
						activityStateMap.put(activity, new Pair<ActivityState, Long>().setA(ActivityState.RESUMED).setB(System.currentTimeMillis()));
					}

					@Override
					public void onActivityPaused(Activity activity) {
						activityStateMap.put(activity, new Pair<ActivityState, Long>().setA(ActivityState.PAUSED).setB(System.currentTimeMillis()));
					}

					@Override
					public void onActivityStopped(Activity activity) {
						activityStateMap.put(activity, new Pair<ActivityState, Long>().setA(ActivityState.STOPPED).setB(System.currentTimeMillis()));
					}

					@Override
					public void onActivityDestroyed(Activity activity) {
						// Removing the entry drops the map's reference to the destroyed activity
						// and keeps it out of later scans.
						activityStateMap.remove(activity);
					}

					@Override
					public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
					}

				});
	}

	/**
	 * Applies the same newest STARTED or RESUMED rule as the crash handler, but without the
	 * CanHandleUncaughtException filter; returns null when no activity is started or resumed.
	 */
	public Activity getCurrentActivity() {
		Entry<Activity, Pair<ActivityState, Long>> selectedActivity = null;
		for (Entry<Activity, Pair<ActivityState, Long>> entry : activityStateMap.entrySet()) {
			if ((entry.getValue().getA() == ActivityState.STARTED
					|| entry.getValue().getA() == ActivityState.RESUMED)) {
				if (selectedActivity == null ||
						entry.getValue().getB() > selectedActivity.getValue().getB()) {
					selectedActivity = entry;
				}
			}
		}

		if (selectedActivity != null) {
			return selectedActivity.getKey();
		} else {
			return null;
		}
	}

}
