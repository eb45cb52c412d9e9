/*
 * Lets the user pick one of three page reading modes and stores the choice as a string under
 * "reading_model" in the "preferenceTest" preferences. initData reads the stored value when the
 * screen opens and marks the matching row. Each row tap writes its value and moves the check mark
 * at once. In showInfo, index 0 is single page, 1 is horizontal and 2 is vertical.
 */
package com.elbenor.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmevo.ElbeNor.R;

public class PowerReadModelActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * The same file that the signature screen uses for its stroke width.
	 */
	private static String DATASTORAGE_Preference_FILE_NAME = "preferenceTest";

	private RelativeLayout back;

	private RelativeLayout singerRelat;
	private RelativeLayout horizontalRelat;
	private RelativeLayout verticalRelat;
	private TextView singerTv;
	private TextView horizontalTv;
	private TextView verticalTv;
	private ImageView singerImg;
	private ImageView horizontalImg;
	private ImageView verticaImg;

	SharedPreferences mPre = null;// 通过SharedPreferences保存和读取设置的值

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);

		initView();
		initData();
	}

	private void initView() {
		back = (RelativeLayout) findBaseViewById(R.id.setting_activity_back);

		singerRelat = (RelativeLayout) findBaseViewById(R.id.setting_relta_reading_singer);
		horizontalRelat = (RelativeLayout) findBaseViewById(R.id.setting_relta_reading_horizontal);
		verticalRelat = (RelativeLayout) findBaseViewById(R.id.setting_relta_reading_vertical);
		singerTv = (TextView) findBaseViewById(R.id.setting_tv_reading_singer);
		horizontalTv = (TextView) findBaseViewById(R.id.setting_tv_reading_horizontal);
		verticalTv = (TextView) findBaseViewById(R.id.setting_tv_reading_vertical);
		singerImg = (ImageView) findBaseViewById(R.id.setting_img_reading_singer);
		horizontalImg = (ImageView) findBaseViewById(R.id.setting_img_reading_horizontal);
		verticaImg = (ImageView) findBaseViewById(R.id.setting_img_reading_vertical);

		back.setOnClickListener(this);
		singerRelat.setOnClickListener(this);
		horizontalRelat.setOnClickListener(this);
		verticalRelat.setOnClickListener(this);
	}

	private void initData() {
		mPre = getSharedPreferences(DATASTORAGE_Preference_FILE_NAME,
				Context.MODE_PRIVATE);

		// With nothing stored, the default "VERTICALL" (spelled as written) marks the vertical
		// row; any other value, including "HORIZONTAL", maps to index 1.
		String model = mPre.getString("reading_model", "VERTICALL");
		if (model.equals("SINGLE_PAGE")) {
			showInfo(0);
		} else if (model.equals("VERTICALL")) {
			showInfo(2);
		} else {
			showInfo(1);
		}
	}

	private void showInfo(int model) {
		// All marks are hidden first so only one shows; any index other than 0 or 1 marks the
		// vertical row.
		singerImg.setVisibility(View.GONE);
		horizontalImg.setVisibility(View.GONE);
		verticaImg.setVisibility(View.GONE);
		if (model == 0) {
			singerImg.setVisibility(View.VISIBLE);
		} else if (model == 1) {
			horizontalImg.setVisibility(View.VISIBLE);
		} else {
			verticaImg.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.setting_activity_back:
			this.finish();
			break;
		// 单页模式
		case R.id.setting_relta_reading_singer:
			// commit writes synchronously before the mark moves; the stored strings must match the
			// ones initData compares against.
			mPre.edit()
					.putString("reading_model",
							"SINGLE_PAGE").commit();
			showInfo(0);
			break;
		// 水平滚动
		case R.id.setting_relta_reading_horizontal:
			mPre.edit()
					.putString("reading_model",
							"HORIZONTAL").commit();
			showInfo(1);
			break;
		// 垂直滚动
		case R.id.setting_relta_reading_vertical:
			mPre.edit()
					.putString("reading_model",
							"VERTICALL").commit();
			showInfo(2);
			break;

		}

	}
}
