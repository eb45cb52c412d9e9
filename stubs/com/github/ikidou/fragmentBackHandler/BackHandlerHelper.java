package com.github.ikidou.fragmentBackHandler;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Stand-in for FragmentBackHandler (com.github.ikidou, served only by JitPack): hands Back to the
 * visible BackHandledFragments of the activity.
 */
public class BackHandlerHelper {

	/** True when a visible BackHandledFragment used the Back press. */
	public static boolean handleBackPress(FragmentActivity activity) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof BackHandledFragment && fragment.isVisible()
					&& ((BackHandledFragment) fragment).interceptBackPressed()) {
				return true;
			}
		}
		return false;
	}
}
