/*
 * Hosts the home screen: a three-tab bottom bar swaps a documents, records or settings fragment
 * into one frame, starting on the records tab. Fragments are created on first selection and cached
 * in fields, so later selections reuse the same instance. When the stored system time differs from
 * the current one, the activity reads update details from its launching intent and hands them to
 * an update manager. A back press goes first to child fragments; otherwise a second press within
 * two seconds sends the app to the background.
 */
package com.elbenor.activity.homepage;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.fenmevo.ElbeNor.R;
import com.github.ikidou.fragmentBackHandler.BackHandlerHelper;
import com.elbenor.activity.BaseActivity;
import com.elbenor.bean.UpdateBean;
import com.elbenor.tool.SharedPreferencesTools;
import com.elbenor.tool.TimeTool;
import com.elbenor.tool.UpdateManager;

public class Main extends BaseActivity implements BottomNavigationBar.OnTabSelectedListener {

	private ReadRecordFragment recordFragment;
	private SettingFragment settingFragment;
	private DocumentFragment documentFragment;
	public String CureentVersion;
	private UpdateManager mUpdateManager;
	private String res;
	private String isUpdateString;
	private int intUpdate;
	// 无网络
	private static final int INTERNET_FAIL = 12;
	// 请求网络成功
	private static final int UPDATA_SUCCESS = 26;
	private String httpString;
	Double IntCureentVersion;
	private String afterString;
	private long lastBackPress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.homepage);
		BottomNavigationBar bottomNavigationBar = (BottomNavigationBar) findViewById(R.id.bottom_navigation_bar);
		bottomNavigationBar.setMode(BottomNavigationBar.MODE_FIXED);
		bottomNavigationBar.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_STATIC);
		// Items are added in the order documents, records, settings, which fixes the positions 0,
		// 1 and 2 that onTabSelected switches on; position 1 starts selected to match
		// setDefaultFragment.
		bottomNavigationBar
				.addItem(new BottomNavigationItem(R.drawable.main_document_tabbar_press, "文档")
						.setInactiveIconResource(R.drawable.main_document_tabbar_normal)
						.setActiveColorResource(R.color.bar_color))
				.addItem(new BottomNavigationItem(R.drawable.main_record_tabbar_press, "记录")
						.setInactiveIconResource(R.drawable.main_record_tabbar_normal)
						.setActiveColorResource(R.color.bar_color))
				.addItem(new BottomNavigationItem(R.drawable.main_setting_tabbar_press, "设置")
						.setInactiveIconResource(R.drawable.main_setting_tabbar_normal)
						.setActiveColorResource(R.color.bar_color)).setFirstSelectedPosition(1).initialise();
		// The listener is attached after initialise, so the initial selection does not pass
		// through onTabSelected and the frame is filled by setDefaultFragment instead.
		bottomNavigationBar.setTabSelectedListener(this);
		// The default fragment is a fresh instance and is not kept in recordFragment, so the
		// first selection of tab 1 creates and caches another one.
		setDefaultFragment();

		// 获取系统时间并与保存的时间比较，不同时才检查升级
		if (SharedPreferencesTools.getSystemTime(this).equals(TimeTool.getSystemTime())) {

		} else {
			// 实例化
			mUpdateManager = new UpdateManager(Main.this);
			// Saving the current value after the check makes later launches with an equal value
			// skip it.
			updataInit();
			SharedPreferencesTools.saveSystemTime(this, TimeTool.getSystemTime());
		}
	}

	private void updataInit() {
		// 添加升级
		mUpdateManager = new UpdateManager(this);
		// Update details come from the launching intent under the key as spelled. When the extra
		// is absent nothing is checked, and the cancel callback does nothing.
		UpdateBean updateMessageBean = (UpdateBean) getIntent()
				.getSerializableExtra("updateMessgae");
		if(updateMessageBean!=null){
			mUpdateManager.checkUpdateInfo(updateMessageBean.versionMessage,
					updateMessageBean.versionUrl1, updateMessageBean.newVersion,
					new UpdateManager.UpdateCancelCallback(){
				@Override
				public void cancelCallback() {
				}});
		}
	}



	private void setDefaultFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.layFrame, ReadRecordFragment.newInstance("记录"));
		transaction.commit();
	}

	@Override
	public void onTabSelected(int position) {
		FragmentManager fm = this.getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		// Each case creates its fragment only while the field is still null, so replace swaps the
		// same instance back in on later selections. An unknown position commits an empty
		// transaction.
		switch (position) {
		case 0:
			if (documentFragment == null) {
				documentFragment = DocumentFragment.newInstance("文档");
			}
			transaction.replace(R.id.layFrame, documentFragment);
			break;
		case 1:
			if (recordFragment == null) {
				recordFragment = ReadRecordFragment.newInstance("阅读记录");
			}
			transaction.replace(R.id.layFrame, recordFragment);
			break;
		case 2:
			if (settingFragment == null) {
				settingFragment = SettingFragment.newInstance("设置");
			}

			transaction.replace(R.id.layFrame, settingFragment);
			break;
		default:
			break;
		}
		transaction.commit();
	}

	@Override
	public void onTabUnselected(int position) {

	}

	@Override
	public void onTabReselected(int position) {

	}

	@Override
	public void onBackPressed() {
		if (BackHandlerHelper.handleBackPress(this)) {
		} else {
			// lastBackPress starts at 0, so the first press always shows the toast. Example: a
			// press at 10,000 ms stores that time. A press at 11,500 ms gives 1,500 < 2,000 and
			// moves the task to the back without finishing the activity, while one at 12,500 ms
			// stores a new time and shows the toast again.
			if (System.currentTimeMillis() - lastBackPress < 2000) {
				// 程序退到后台
				moveTaskToBack(true);
			} else {
				lastBackPress = System.currentTimeMillis();
				Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
			}

		}

	}
}
