/*
 * Shows a signature's details passed in the launching Intent: certificate subject and issuer,
 * signing time, a seal flag and a verification result. onCreate reads each extra and writes it
 * into a TextView of the azt_sign_info layout. The signing time is formatted by
 * TimeTool.trimToSeconds.
 */
package org.melrodex.ui.viewer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.fenmevo.ElbeNor.R;
import com.elbenor.tool.TimeTool;

public class SignInfoActivity extends Activity{
	TextView title;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.azt_sign_info);
		title = (TextView)findViewById(R.id.title);
		Intent intent = getIntent();
		// Without the extra the signature was only read, not verified, and no result is shown.
		boolean isverifSucceed = intent.getBooleanExtra("isverifSucceed", false);
		// hasExtra is checked apart from the boolean because getBooleanExtra returns the default
		// false when the extra is absent, which would otherwise show as a verification failure.
		String isverifSucceed_str = !intent.hasExtra("isverifSucceed") ? "" : isverifSucceed?getBaseContext().getString(R.string.verif_succeed):getBaseContext().getString(R.string.verif_failure);
		String subjectName= intent.getStringExtra("subjectName");
		String issuerName = intent.getStringExtra("issuerName");
		String signDate = intent.getStringExtra("signDate");
		String flag = intent.getStringExtra("sealFlag");
		((TextView)findViewById(R.id.cert_subject_name)).setText(subjectName);
		((TextView)findViewById(R.id.cert_issuer_name)).setText(issuerName);
		((TextView)findViewById(R.id.signDate)).setText(TimeTool.trimToSeconds(signDate));
		((TextView)findViewById(R.id.flag)).setText(flag);
		((TextView)findViewById(R.id.isverifSucceed)).setText(isverifSucceed_str);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
