package com.bigkoo.alertview;

/** Stand-in for the AlertView library's dismiss listener; o is the AlertView. */
public interface OnDismissListener {
	void onDismiss(Object o);
}
