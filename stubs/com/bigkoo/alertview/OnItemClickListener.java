package com.bigkoo.alertview;

/** Stand-in for the AlertView library's click listener: position is AlertView.CANCELPOSITION or a button's index. */
public interface OnItemClickListener {
	void onItemClick(Object o, int position);
}
