package com.yqt.autolayout.config;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Stand-in for the AutoLayout library's configuration (com.yqt.autolayout, no published artifact):
 * it keeps the design size and the screen size that the library would scale layouts by.
 */
public class AutoLayoutConifg {
	private static final AutoLayoutConifg instance = new AutoLayoutConifg();
	private int designWidth;
	private int designHeight;
	private int screenWidth;
	private int screenHeight;

	public static AutoLayoutConifg getInstance() {
		return instance;
	}

	public AutoLayoutConifg useDynamicDesignSize(int designWidth, int designHeight) {
		this.designWidth = designWidth;
		this.designHeight = designHeight;
		return this;
	}

	public void init(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
	}
}
