package com.github.ikidou.fragmentBackHandler;

import android.support.v4.app.Fragment;

/**
 * Stand-in for FragmentBackHandler (com.github.ikidou, served only by JitPack): a fragment that gets
 * the activity's Back first; interceptBackPressed returns true when it used it.
 */
public abstract class BackHandledFragment extends Fragment {

	public abstract boolean interceptBackPressed();
}
