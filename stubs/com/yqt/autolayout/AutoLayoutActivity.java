package com.yqt.autolayout;

import android.support.v4.app.FragmentActivity;

/**
 * Stand-in for the AutoLayout library (com.yqt.autolayout, no published artifact), which scales
 * layouts from a design size: here a plain support FragmentActivity, the layouts keep their sizes.
 */
public class AutoLayoutActivity extends FragmentActivity {
}
