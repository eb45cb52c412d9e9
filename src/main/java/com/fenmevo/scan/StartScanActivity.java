/*
 * Start screen whose button opens the capture activity MipcaActivityCapture and then closes
 * itself.
 */
package com.fenmevo.scan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.fenmevo.ElbeNor.R;

public class StartScanActivity extends Activity implements View.OnClickListener{
	public Button startScan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startscan);
		startScan=(Button) findViewById(R.id.startScan);
		startScan.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {	
		if (v.getId() == R.id.startScan) {
			Intent intent = new Intent();
			intent.setClass(this, MipcaActivityCapture.class);
			// CLEAR_TOP closes any activities above an existing capture instance, and finish
			// removes this screen, so backing out of the scanner does not return here.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}
}
