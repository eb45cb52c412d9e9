/*
 * Hosts a signing screen where the user draws on a SignaturePad, picks a pen color from a row of
 * nine circular swatches built in code, and can open PaintSizeActivity to choose a stroke
 * thickness. The chosen maximum width is kept in private shared preferences under "maxSize". It is
 * read when the screen is created and rewritten when the size screen returns result code 1, and
 * the minimum width is always set to an integer third of it. On completion the pad's bitmap is
 * PNG-encoded and handed back to the caller as a byte array with result code 5. onCreate must
 * build the two swatch LayoutParams before createColorLinear, which hands them to every swatch.
 */
package com.fenmevo.signature;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.fenmevo.ElbeNor.R;
import com.fenmevo.signature.views.SignaturePad;
import com.fenmevo.signature.views.SignaturePad.OnSignedListener;
import com.dratetro.azt.handnote.PaintSizeActivity;

import java.io.ByteArrayOutputStream;

import org.melrodex.ui.viewer.HintMessage;

/**
 * Acts as the click listener for the clear, thickness, cancel and complete buttons, and onClick
 * tells them apart by view id.
 */
public class SignatureActivity extends Activity implements OnClickListener{

	private SignaturePad mSignaturePad;
	private Button mClearButton;
    public int[] styleColors = new int[] {0xFF000000, 0XFF4491DF, 0XFFBE3522, 0XFF0A9341, 0XFF00BFFF, 0XFF0A9341, 0XFF27408B, 0XFFCD6600, 0XFF53868B, 0XFFA020F0};
	private Button color_button;
	private LinearLayout  color_group;
	private LinearLayout selectColorLinear;
	private Button thickness_button;
	
	
	/**
	 * Layout for the selected swatch, sized from color_circle_size; the same instance is handed to
	 * whichever swatch is currently selected.
	 */
	private LayoutParams LpBig;
	/**
	 * Layout for unselected swatches, sized from color_circle_size1; one instance is shared by all
	 * of them at once.
	 */
	private LayoutParams Lp;
	private TranslateAnimation mShowAction;
	private TranslateAnimation mHiddenAction;
	private View Oval000000;
	private View Ovalff0000;
	private View Ovalff9600;
	private View Ovalffff00;
	private View Oval00ff00;
	private View Oval00ff96;
	private View Oval0000ff;
	private View Ovalff00ff;
	private View Oval8F8F8F;
	private View OvalSelected;
	private LinearLayout cancelButton;
	private LinearLayout completeButton;
	/**
	 * Name of the private preferences file that holds the "maxSize" stroke width.
	 */
	private static String DATASTORAGE_Preference_FILE_NAME = "preferenceTest";
	
	/**
	 * Fetched again before each read or write of "maxSize", always from the same file in
	 * MODE_PRIVATE.
	 */
	SharedPreferences mPre = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.azt_signature_activity);
		
		mPre = this.getSharedPreferences(DATASTORAGE_Preference_FILE_NAME,
				Context.MODE_PRIVATE);
		
		color_group = (LinearLayout) findViewById(R.id.color_group);
		mSignaturePad = (SignaturePad) findViewById(R.id.signature_pad);
		mClearButton = (Button) findViewById(R.id.clear_button);
		thickness_button = (Button) findViewById(R.id.thickness_button);
		cancelButton = (LinearLayout) findViewById(R.id.cancelButton);
		completeButton = (LinearLayout) findViewById(R.id.completeButton);
		mClearButton.setOnClickListener(this);
		thickness_button.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		completeButton.setOnClickListener(this);
		// Both swatch sizes come from dimension resources and are truncated to whole pixels. They
		// have to exist before createColorLinear runs, because createOval assigns them to each new
		// swatch.
		LpBig = new LayoutParams((int)getResources().getDimension(R.dimen.color_circle_size),(int)getResources().getDimension(R.dimen.color_circle_size));
		LpBig.gravity = Gravity.CENTER;
		Lp = new LayoutParams((int)getResources().getDimension(R.dimen.color_circle_size1),(int)getResources().getDimension(R.dimen.color_circle_size1));
		Lp.gravity = Gravity.CENTER;
		// Starts the view one of its own heights below its resting place and slides it up to rest;
		// mHiddenAction does the reverse and ends one height lower. Each runs for 500 ms.
		mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, 
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 1f, 
				Animation.RELATIVE_TO_SELF, 0f);
		mShowAction.setDuration(500);

		mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 1f);
		mHiddenAction.setDuration(500);
		createColorLinear();
		 mPre = SignatureActivity.this.getSharedPreferences(DATASTORAGE_Preference_FILE_NAME,
					Context.MODE_PRIVATE);
		 // Falls back to 8 when no size has been saved. The minimum width is the integer third of
		 // the maximum, so 8 gives 2 and 10 gives 3.
		 int maxSize = mPre.getInt("maxSize", 8);
		 mSignaturePad.setMinWidth(maxSize/3);
		 mSignaturePad.setMaxWidth(maxSize);
		// The clear button is enabled only after the pad reports a signature, and disabled again
		// when the pad reports it was cleared.
		mSignaturePad.setOnSignedListener(new OnSignedListener() {
			@Override
			public void onStartSigning() {
			
				
			}
			@Override
			public void onSigned() {
				mClearButton.setEnabled(true);
			}
			@Override
			public void onClear() {
				mClearButton.setEnabled(false);
			}
		});
	}
	@Override
	public void onClick(View v) {
		// The id checks are separate ifs, but a view has only one id, so at most one branch runs
		// per click.
		if (v.getId() == R.id.cancelButton) {
			SignatureActivity.this.finish();
		}
		if (v.getId() == R.id.clear_button) {
			
			mSignaturePad.clear();
		}
		if (v.getId() == R.id.completeButton) {
			
		// When the pad returns a null bitmap, a hint asks the user to sign and the activity stays
		// open.
		Bitmap bitmap = 	mSignaturePad.getSignatureBitmap();
		if (bitmap ==  null) {
			HintMessage.presentation(SignatureActivity.this, "你没有签名，请签名");
			return;
		}
		Intent intent = new Intent();
		// The signature leaves as PNG bytes under "handWrittenData" with result code 5, so the
		// caller must test for 5 rather than RESULT_OK.
		intent.putExtra("handWrittenData", SignatureActivity.convertBitmap2Bytes(bitmap));
		SignatureActivity.this.setResult(5, intent);
		SignatureActivity.this.finish();
		}
		
		if (v.getId() == R.id.thickness_button) {
			 mPre = SignatureActivity.this.getSharedPreferences(DATASTORAGE_Preference_FILE_NAME,
						Context.MODE_PRIVATE);
			 // A stored 0 is sent as 8 so the size screen starts from a positive width. Its answer
			 // comes back through onActivityResult.
			 int maxSize = mPre.getInt("maxSize", 8);
			 if (maxSize == 0) {
				 maxSize = 8;
			}
			Intent intent = new Intent();
			intent.setClass(SignatureActivity.this, PaintSizeActivity.class);
			intent.putExtra("maxSize", maxSize);
			SignatureActivity.this.startActivityForResult(intent, 0);	
	   	} 
	}
	/**
	 * Builds the nine swatches only once, because the null check on the black swatch stops a
	 * second call from adding duplicates to color_group.
	 */
	public void createColorLinear() {
		if (Oval000000 == null) {
			// Black is the only swatch created in the larger, selected size.
			Oval000000 =  createOval(1, "#000000", true);
			Ovalff0000 = createOval(2, "#ff0000", false);
			Ovalff9600 = createOval(3, "#ff9600", false);
			Ovalffff00 = createOval(4, "#ffff00", false);
			Oval00ff00 = createOval(5, "#00ff00", false);
			Oval00ff96 = createOval(6, "#00ff96", false);
			Oval0000ff = createOval(7, "#0000ff", false);
			Ovalff00ff = createOval(8, "#ff00ff", false);
			Oval8F8F8F = createOval(9, "#8F8F8F", false);
			Oval000000.setOnClickListener(this);
			Ovalff0000.setOnClickListener(this);
			Ovalff9600.setOnClickListener(this);
			Ovalffff00.setOnClickListener(this);
			Oval00ff00.setOnClickListener(this);
			Oval00ff96.setOnClickListener(this);
			Oval0000ff.setOnClickListener(this);
			Ovalff00ff.setOnClickListener(this);
			Oval8F8F8F.setOnClickListener(this);
			// Each swatch goes into its own weighted cell, so the row splits its width equally
			// among the nine.
			color_group.addView(addColorView(Oval000000));
			color_group.addView(addColorView(Ovalff0000));
			color_group.addView(addColorView(Ovalff9600));
			color_group.addView(addColorView(Ovalffff00));
			color_group.addView(addColorView(Oval00ff00));
			color_group.addView(addColorView(Oval00ff96));
			color_group.addView(addColorView(Oval0000ff));
			color_group.addView(addColorView(Ovalff00ff));
			color_group.addView(addColorView(Oval8F8F8F));
			// Each swatch handler sets the pen color, shrinks the other eight to Lp and enlarges
			// the tapped one to LpBig, so exactly one swatch appears selected. A View keeps a
			// single click listener, so these handlers replace the activity listener assigned just
			// above.
			Oval000000.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mSignaturePad.setPenColor(Color.parseColor("#000000"));
					Ovalff0000.setLayoutParams(Lp);
					Ovalff9600.setLayoutParams(Lp);
					Ovalffff00.setLayoutParams(Lp);
					Oval00ff00.setLayoutParams(Lp);
					Oval00ff96.setLayoutParams(Lp);
					Oval0000ff.setLayoutParams(Lp);
					Ovalff00ff.setLayoutParams(Lp);
					Oval8F8F8F.setLayoutParams(Lp);
					view.setLayoutParams(LpBig);
				}
			});
			Ovalff0000.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mSignaturePad.setPenColor(Color.parseColor("#ff0000"));
					Oval000000.setLayoutParams(Lp);
					Ovalff9600.setLayoutParams(Lp);
					Ovalffff00.setLayoutParams(Lp);
					Oval00ff00.setLayoutParams(Lp);
					Oval00ff96.setLayoutParams(Lp);
					Oval0000ff.setLayoutParams(Lp);
					Ovalff00ff.setLayoutParams(Lp);
					Oval8F8F8F.setLayoutParams(Lp);
					view.setLayoutParams(LpBig);
				}
			});
			Ovalff9600.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mSignaturePad.setPenColor(Color.parseColor("#ff9600"));
					Oval000000.setLayoutParams(Lp);
					Ovalff0000.setLayoutParams(Lp);
					Ovalffff00.setLayoutParams(Lp);
					Oval00ff00.setLayoutParams(Lp);
					Oval00ff96.setLayoutParams(Lp);
					Oval0000ff.setLayoutParams(Lp);
					Ovalff00ff.setLayoutParams(Lp);
					Oval8F8F8F.setLayoutParams(Lp);
					view.setLayoutParams(LpBig);
				}
			});
			Ovalffff00.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mSignaturePad.setPenColor(Color.parseColor("#ffff00"));
					Oval000000.setLayoutParams(Lp);
					Ovalff0000.setLayoutParams(Lp);
					Ovalff9600.setLayoutParams(Lp);
					Oval00ff00.setLayoutParams(Lp);
					Oval00ff96.setLayoutParams(Lp);
					Oval0000ff.setLayoutParams(Lp);
					Ovalff00ff.setLayoutParams(Lp);
					Oval8F8F8F.setLayoutParams(Lp);
					view.setLayoutParams(LpBig);
				}
			});
			Oval00ff00.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mSignaturePad.setPenColor(Color.parseColor("#00ff00"));
					Oval000000.setLayoutParams(Lp);
					Ovalff0000.setLayoutParams(Lp);
					Ovalff9600.setLayoutParams(Lp);
					Ovalffff00.setLayoutParams(Lp);
					Oval00ff96.setLayoutParams(Lp);
					Oval0000ff.setLayoutParams(Lp);
					Ovalff00ff.setLayoutParams(Lp);
					Oval8F8F8F.setLayoutParams(Lp);
					view.setLayoutParams(LpBig);
				}
			});
			Oval00ff96.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mSignaturePad.setPenColor(Color.parseColor("#00ff96"));
					Oval000000.setLayoutParams(Lp);
					Ovalff0000.setLayoutParams(Lp);
					Ovalff9600.setLayoutParams(Lp);
					Ovalffff00.setLayoutParams(Lp);
					Oval00ff00.setLayoutParams(Lp);
					Oval0000ff.setLayoutParams(Lp);
					Ovalff00ff.setLayoutParams(Lp);
					Oval8F8F8F.setLayoutParams(Lp);
					view.setLayoutParams(LpBig);
				}
			});
			Oval0000ff.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mSignaturePad.setPenColor(Color.parseColor("#0000ff"));
					Oval000000.setLayoutParams(Lp);
					Ovalff0000.setLayoutParams(Lp);
					Ovalff9600.setLayoutParams(Lp);
					Ovalffff00.setLayoutParams(Lp);
					Oval00ff00.setLayoutParams(Lp);
					Oval00ff96.setLayoutParams(Lp);
					Ovalff00ff.setLayoutParams(Lp);
					Oval8F8F8F.setLayoutParams(Lp);
					view.setLayoutParams(LpBig);
				}
			});
			Ovalff00ff.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mSignaturePad.setPenColor(Color.parseColor("#ff00ff"));
					Oval000000.setLayoutParams(Lp);
					Ovalff0000.setLayoutParams(Lp);
					Ovalff9600.setLayoutParams(Lp);
					Ovalffff00.setLayoutParams(Lp);
					Oval00ff00.setLayoutParams(Lp);
					Oval00ff96.setLayoutParams(Lp);
					Oval0000ff.setLayoutParams(Lp);
					Oval8F8F8F.setLayoutParams(Lp);
					view.setLayoutParams(LpBig);
				}
			});
			Oval8F8F8F.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mSignaturePad.setPenColor(Color.parseColor("#8F8F8F"));
					Oval000000.setLayoutParams(Lp);
					Ovalff0000.setLayoutParams(Lp);
					Ovalff9600.setLayoutParams(Lp);
					Ovalffff00.setLayoutParams(Lp);
					Oval00ff00.setLayoutParams(Lp);
					Oval00ff96.setLayoutParams(Lp);
					Oval0000ff.setLayoutParams(Lp);
					Ovalff00ff.setLayoutParams(Lp);
					view.setLayoutParams(LpBig);
				}
			});
		}
	}
	/**
	 * Wraps a swatch in a cell that fills its parent with weight 1 and centers its child. The
	 * cell's share of the row stays the same while the swatch inside switches between Lp and
	 * LpBig.
	 */
	public LinearLayout addColorView(View view) {
			LinearLayout linear = new LinearLayout(this);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1);
			lp.gravity = Gravity.CENTER;
			linear.setGravity(Gravity.CENTER);
			linear.setLayoutParams(lp);
			linear.addView(view);
			return linear;
	}
	/**
	 * Builds a circular swatch filled with the given "#rrggbb" color, taking LpBig when select is
	 * true and Lp otherwise. Color.parseColor throws IllegalArgumentException on a malformed color
	 * string.
	 */
	public View createOval(int index,String color,Boolean select) {
		View view = new View(this);
		if (select) {
			view.setLayoutParams(LpBig);
		}else {
			view.setLayoutParams(Lp);
		}
		ShapeDrawable oval = new ShapeDrawable(new OvalShape());
		Paint paint = oval.getPaint();
		paint.setColor(Color.parseColor(color));
		// The same oval is registered for the enabled state and for the default state, so the
		// swatch looks the same whether or not it is enabled.
		StateListDrawable sd = new StateListDrawable();
		sd.addState(
				new int[]{android.R.attr.state_enabled},
				oval);
		sd.addState(
				new int []{},  //默认
				oval);
		view.setBackground(sd);
		view.setTag(1);
		return view;
	}
	/**
	 * PNG is lossless, so the quality argument of 100 has no effect. The whole image is encoded
	 * into an in-memory buffer, and the buffer's bytes are returned.
	 */
	public static byte[] convertBitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 1 is acted on, and requestCode is not checked, so any other result
		// leaves the stroke width unchanged.
		if (resultCode == 1) {
			int maxSize = data.getExtras().getInt("maxSize");
			 // A returned 0 becomes 8 before it is saved, so this path never stores 0. commit
			 // writes synchronously, then the pad gets the same max and a third of it as min, as
			 // in onCreate.
			 if (maxSize == 0) {
				 maxSize = 8;
			}
			mPre = SignatureActivity.this.getSharedPreferences(DATASTORAGE_Preference_FILE_NAME,
					Context.MODE_PRIVATE);
			mPre.edit().putInt("maxSize", maxSize).commit();
			mSignaturePad.setMinWidth(maxSize/3);
			 mSignaturePad.setMaxWidth(maxSize);
			}
	}
}
