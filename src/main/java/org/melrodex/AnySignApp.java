package org.melrodex;

import org.xutils.x;

import android.app.Application;

/**
 * The application: starts xUtils (HttpSender's requests) and holds the choices the home screens share
 * while the app runs.
 */
public class AnySignApp extends Application {

	/** DocumentFragment: true while it lists every PDF under storage instead of the folder. */
	public static boolean isShowAllPDF;
	/** DocumentFragment: FileAdapter's sort code (1 name, 5 size, 9 date). */
	public static int sortWay;
	/** ReadRecordFragment: 1 time, 2 name, else the stored order. */
	public static int recordSortWay;

	@Override
	public void onCreate() {
		super.onCreate();
		x.Ext.init(this);
	}
}
