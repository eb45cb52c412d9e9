/*
 * Lets the user pick a size on a seek bar and returns it to the caller. The starting value comes
 * from the maxSize extra, or from maxSizeScreen when maxSize is 0 or absent, and only a nonzero
 * maxSize forces landscape. The seek bar mirrors its progress into textView, and fanhui parses
 * that text back and returns it as the maxSize extra with result code 1, triggered by Back or
 * setPaint. connButtonZ closes without setting a result.
 */
package com.dratetro.azt.handnote;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenmevo.ElbeNor.R;

public class PaintSizeActivity extends Activity{
	private LinearLayout connButtonZ;
	private SeekBar seekBar;
	private TextView textView;
	int  maxSize;
	float rate;
	TextView title;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.azt_paintsize);
		Intent intent = getIntent();
		
		 maxSize = intent.getIntExtra("maxSize", 0);
		if(maxSize ==0){
			maxSize = intent.getIntExtra("maxSizeScreen", 0);
		}else{
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横屏
		}
		
		textView = (TextView) findViewById(R.id.description);	
		textView.setText(maxSize+" ");
		
		connButtonZ = (LinearLayout) findViewById(R.id.connButtonZ);
		
		connButtonZ.setOnClickListener(new OnClickListener() {			
			@Override
            public void onClick(View view) {
				PaintSizeActivity.this.finish();
            }
        });
		
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		seekBar.setProgress(maxSize);
		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				textView.setText(progress+" ");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
		});	
		
	}
	private void fanhui(){
		
		// The text is the number followed by a space, so trim is needed before parsing.
		maxSize=Integer.parseInt(textView.getText().toString().trim());
		Intent intent = new Intent();  
		intent.putExtra("maxSize", maxSize);
		this.setResult(1,intent);  
		this.finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Repeat count 0 ignores auto-repeated Back events, so the result is sent once.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			 fanhui();
		}
		return false;
	}
	
	public void setPaint(View v){
		fanhui();	
	}
	
}
