/*
 * A base for the app's screens on top of AutoLayoutActivity that adds a typed view lookup and a
 * check for whether the app is in the foreground.
 */
package com.elbenor.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.yqt.autolayout.AutoLayoutActivity;

import java.util.List;

public class BaseActivity extends AutoLayoutActivity {
	protected static final String TAG = "hexy";

	@SuppressWarnings("unchecked")
	public <T extends View> T findBaseViewById(int id) {
		// Unchecked cast: the caller's target type decides T, so a wrong type fails with
		// ClassCastException at the caller's assignment, not here.
		return (T) super.findViewById(id);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * 判断app是否在前台
	 */
	public boolean isAppOnFreground() {
		// Returns a list of application processes that are running on the
		// device
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		// getRunningAppProcesses can return null, and that case counts as not in the foreground;
		// otherwise the result is true only when a process named after the package has foreground
		// importance.
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		if (appProcesses == null)
			return false;
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The name of the process that this object is associated with.
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}
}
