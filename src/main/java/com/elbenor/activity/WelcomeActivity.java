/*
 * A splash screen that waits one second, asks the update server about new builds and then opens
 * Main. It passes an UpdateBean only when an update is flagged whose newVersion differs from the
 * code saved in SharedPreferencesTools. Every callback except onFinished ends in toMain, so the
 * app moves on even when the check fails.
 */
package com.elbenor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.fenmevo.ElbeNor.R;
import com.elbenor.activity.homepage.Main;
import com.elbenor.bean.UpdateBean;
import com.elbenor.constant.Constants;
import com.elbenor.interfaceclass.OnHttpResListener;
import com.elbenor.tool.HttpSender;
import com.elbenor.tool.SharedPreferencesTools;
import com.elbenor.tool.UpdateManager;
import com.elbenor.tool.UpdateUtil;

import org.xutils.common.Callback;

public class WelcomeActivity extends Activity {

	private UpdateManager mUpdateManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		// The Handler is bound to the main thread's looper, so checkVersion runs on the UI thread
		// after the delay.
		new Handler().postDelayed(checkVersion, 1000);

	}

	Runnable checkVersion = new Runnable() {
		@Override
		public void run() {
			checkAppVersion();
		}
	};

	// 检查app是否有更新
	private void checkAppVersion() {
		mUpdateManager = new UpdateManager(this);
		updateApp(UpdateUtil.getUpdateInfo(this));
	}

	// 更新应用
	private void updateApp(String body) {
		new HttpSender(Constants.update_url, "app更新", body, this,
				new OnHttpResListener() {

					@Override
					public void onSuccess(String response) {
						// Any exception while parsing or comparing, such as a null field, falls
						// through to toMain(null).
						try {
							UpdateBean updateBean = UpdateUtil
									.parsingUpdateData(response);
							if (updateBean.version
									.equals("1")) {
								// Example: the server flags version "1" with newVersion "3" while
								// the saved code is "3"; the strings match, so no bean is passed.
								if (!updateBean.newVersion
										.equals(SharedPreferencesTools
												.getUpdateCode(WelcomeActivity.this))) {
									toMain(updateBean);
								} else {
									toMain(null);
								}
							} else {
								toMain(null);
							}
						} catch (Exception e) {
							toMain(null);
						}
					}

					@Override
					public void onFinished(String requestName) {
					}

					@Override
					public void onError(Throwable ex, boolean isOnCallback) {
						toMain(null);
					}

					@Override
					public void onCancelled(Callback.CancelledException cex) {
						toMain(null);
					}
				}, false).send(HttpSender.HttpMode.Update);
	}

	public void toMain(UpdateBean updateBean) {
		Intent mainIntent = new Intent();
		mainIntent.setClass(this, Main.class);
		// With null, the extra key is still added but holds no bean.
		mainIntent.putExtra("updateMessgae", updateBean);
		startActivity(mainIntent);
		// finish removes the splash screen, so pressing Back in Main does not return here.
		finish();

	}

}
