/*
 * Shows the settings tab as rows that each start another screen: handwritten signature, global
 * reading settings, code scanning, about, or an email draft for feedback. Views are bound in
 * onActivityCreated through the activity, and one click handler routes by view id. The signature
 * screen is started for a result, which onActivityResult decodes from bytes into a bitmap when the
 * result code is 5.
 */
package com.elbenor.activity.homepage;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fenmevo.ElbeNor.R;
import com.fenmevo.scan.MipcaActivityCapture;
import com.elbenor.activity.AboutPdfActivity;
import com.elbenor.activity.Azt_Handwritten;
import com.elbenor.activity.PowerReadModelActivity;
import com.elbenor.tool.ToastTool;

public class SettingFragment extends Fragment implements View.OnClickListener {
	private RelativeLayout settingRelat;
	private RelativeLayout scanRelat;
	private RelativeLayout signatureRelat ;
	private RelativeLayout aboutRelat ;
	private RelativeLayout feedbackRelat;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_setting_frame,container,false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
	}

	/**
	 * Lookups go through the activity, so they need this fragment's layout to be attached first,
	 * which holds by onActivityCreated.
	 */
	private void initView() {
		settingRelat =(RelativeLayout) getActivity().findViewById(R.id.main_my_relat_setting);
		scanRelat =(RelativeLayout) getActivity().findViewById(R.id.main_my_relat_scan);
		signatureRelat =(RelativeLayout) getActivity().findViewById(R.id.main_relat_signature);
		aboutRelat = (RelativeLayout) getActivity().findViewById(R.id.main_relat_about);
		feedbackRelat = (RelativeLayout) getActivity().findViewById(R.id.main_relat_feedback);
		signatureRelat.setOnClickListener(this);
		scanRelat.setOnClickListener(this);
		settingRelat.setOnClickListener(this);
		aboutRelat.setOnClickListener(this);
		feedbackRelat.setOnClickListener(this);
	}
	/**
	 * The label is stored in the arguments bundle under ARGS, so it is kept when the fragment is
	 * recreated from its arguments.
	 */
	public static SettingFragment newInstance(String s) {
		Bundle bundle = new Bundle();
		bundle.putString("ARGS", s);
		SettingFragment newFragment = new SettingFragment();
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onClick(View v) {
		// One explicit intent is retargeted in each case. Only the signature screen uses
		// startActivityForResult, with request code 0.
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.main_relat_signature://手写签名
				intent.setClass(getActivity(), Azt_Handwritten.class);
				startActivityForResult(intent,0);
				break;
			case R.id.main_my_relat_setting://全局设置
				intent.setClass(getActivity(), PowerReadModelActivity.class);
				startActivity(intent);
				break;
			case R.id.main_my_relat_scan://扫一扫
				intent.setClass(getActivity(), MipcaActivityCapture.class);
				startActivity(intent);
				break;
			case R.id.main_relat_feedback://意见反馈
				// ACTION_SENDTO with a mailto: URI narrows the handlers to email apps. If no app
				// handles it, startActivity throws ActivityNotFoundException and a toast says so.
				Intent email = new Intent(Intent.ACTION_SENDTO);
				email.setData(Uri.parse("mailto:feedback@mail.example"));
				email.putExtra(Intent.EXTRA_SUBJECT, "AnyPDFReader意见反馈");
				email.putExtra(Intent.EXTRA_TEXT, "");
				try {
					startActivity(email);
				} catch (ActivityNotFoundException e) {
					ToastTool.showToast(getActivity(), "未找到可发送邮件的应用");
				}
				break;
			case R.id.main_relat_about://关于应用
				intent.setClass(getActivity(), AboutPdfActivity.class);
				startActivity(intent);
				break;
			default:
				break;
		}
	}
	/**
	 * Only the result code is tested, so a result of 5 from any request started by this fragment
	 * takes this branch. It expects extras holding a handWrittenData byte array, which is decoded
	 * across its full length.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==5){
			Bundle bundle = data.getExtras();
			byte[] imageByte=bundle.getByteArray("handWrittenData");
			Bitmap imageBitmap = BitmapFactory.decodeByteArray(imageByte, 0,imageByte.length);
		}

	}

}
