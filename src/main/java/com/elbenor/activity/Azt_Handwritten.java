/*
 * A full-screen signature pad where the user draws with one of six pen colours and an adjustable
 * stroke width, then returns the drawing as PNG bytes. The stroke width is kept in the
 * "preferenceTest" preferences under "maxSize", so it carries over between visits: initView reads
 * it, and the seek bar listener writes it back on every change. Taps on the colour swatches and on
 * the clear, complete, back and toolbar toggle buttons all go through onClick. On completion the
 * bitmap is compressed and put in the result intent under "handWrittenData" with result code 5,
 * and the activity finishes.
 */
package com.elbenor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.fenmevo.ElbeNor.R;
import com.fenmevo.signature.views.SignaturePad;
import com.fenmevo.signature.views.SignaturePad.OnSignedListener;
import com.yqt.autolayout.config.AutoLayoutConifg;

import java.io.ByteArrayOutputStream;

import org.melrodex.ui.viewer.HintMessage;

public class Azt_Handwritten extends BaseActivity implements OnClickListener {

    /**
     * The same file name as in PowerReadModelActivity, so both screens read and write one
     * preferences store.
     */
    private static String DATASTORAGE_Preference_FILE_NAME = "preferenceTest";

    private RelativeLayout backImgBtn, cleanImgBtn, completeImgBtn;
    private Button functionShowBtn;
    /**
     * Tracks whether the pen toolbar is shown; it starts true, so the first toggle tap hides the
     * toolbar.
     */
    private Boolean showBool = true;
    private View color1, color2, color3, color4, color5, color6;
    /**
     * Each small swatch has a larger twin, and changeColorSmall shows one of each pair.
     */
    private View color1_big, color2_big, color3_big, color4_big, color5_big,
            color6_big;
    private TextView textSize;
    private SeekBar textSizeSeekbar;
    /**
     * Maximum stroke width taken from the seek bar; the minimum is a third of it, using integer
     * division.
     */
    private int paintSize; // 画笔粗细
    private RelativeLayout functionRelative;
    private SignaturePad mSignaturePad;
    private TranslateAnimation mShowAction, mHiddenAction;
    SharedPreferences mPre = null;// 通过SharedPreferences保存和读取设置的值

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the auto layout design size to 1920x1080 before the layout is inflated, so the
        // views are scaled against that size; the same call is repeated before each finish.
        AutoLayoutConifg.getInstance().useDynamicDesignSize(1920, 1080)
                .init(this);
        setContentView(R.layout.yqt_signature_activity);

        // The preferences must be open before initView, which reads the stored width from them.
        mPre = getSharedPreferences(DATASTORAGE_Preference_FILE_NAME,
                Context.MODE_PRIVATE);

        initView();
        initData();
    }

    private void initView() {
        mSignaturePad = (SignaturePad) findBaseViewById(R.id.signature_pad);
        backImgBtn = (RelativeLayout) findBaseViewById(R.id.signature_back);
        cleanImgBtn = (RelativeLayout) findBaseViewById(R.id.signature_clear_button);
        completeImgBtn = (RelativeLayout) findBaseViewById(R.id.signature_completeButton);
        functionShowBtn = (Button) findBaseViewById(R.id.signature_function_show_btn);
        functionRelative = (RelativeLayout) findBaseViewById(R.id.signature_function_bar);
        textSize = (TextView) findBaseViewById(R.id.signature_paint_size);
        textSizeSeekbar = (SeekBar) findBaseViewById(R.id.signature_paint_size_seekbar);
        // 画笔颜色
        color1 = findBaseViewById(R.id.signature_color_1);
        color2 = findBaseViewById(R.id.signature_color_2);
        color3 = findBaseViewById(R.id.signature_color_3);
        color4 = findBaseViewById(R.id.signature_color_4);
        color5 = findBaseViewById(R.id.signature_color_5);
        color6 = findBaseViewById(R.id.signature_color_6);
        // 画笔颜色点击后变大
        color1_big = findBaseViewById(R.id.signature_color_1_big);
        color2_big = findBaseViewById(R.id.signature_color_2_big);
        color3_big = findBaseViewById(R.id.signature_color_3_big);
        color4_big = findBaseViewById(R.id.signature_color_4_big);
        color5_big = findBaseViewById(R.id.signature_color_5_big);
        color6_big = findBaseViewById(R.id.signature_color_6_big);

        color1.setOnClickListener(this);
        color2.setOnClickListener(this);
        color3.setOnClickListener(this);
        color4.setOnClickListener(this);
        color5.setOnClickListener(this);
        color6.setOnClickListener(this);
        backImgBtn.setOnClickListener(this);
        cleanImgBtn.setOnClickListener(this);
        completeImgBtn.setOnClickListener(this);
        functionShowBtn.setOnClickListener(this);

        // Defaults to 8 when nothing is stored; a stored 0 is kept as the width, but the label
        // shows 1.
        paintSize = mPre.getInt("maxSize", 8);
        textSize.setText(paintSize + "");
        if (paintSize == 0) {
            textSize.setText(1 + "");
        }
        // The listener is attached after setProgress, so restoring the stored value does not
        // trigger the write-back below.
        textSizeSeekbar.setProgress(paintSize);
        textSizeSeekbar
                .setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        textSize.setText(progress + "");
                        paintSize = progress;
                        // commit writes synchronously on each progress step, so dragging the bar
                        // makes one preference write per change.
                        mPre.edit().putInt("maxSize", paintSize).commit();
                        // Example: progress 8 gives a minimum width of 8/3 = 2 and a maximum of 8;
                        // progress 2 gives a minimum of 0.
                        mSignaturePad.setMinWidth(paintSize / 3);
                        mSignaturePad.setMaxWidth(paintSize);
                        if (progress == 0) {
                            textSize.setText(1 + "");
                        }
                    }
                });
    }

    private void initData() {
        // Reassigns mPre to the same preferences file that onCreate already opened.
        mPre = getSharedPreferences(DATASTORAGE_Preference_FILE_NAME,
                Context.MODE_PRIVATE);
        // The show animation slides the toolbar down from one of its own heights above into place
        // over 500 ms; the hide animation moves it from its place up by one height.
        mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        mShowAction.setDuration(500);
        mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                -1.0f);
        mHiddenAction.setDuration(500);
        // paintSize is set in initView, so initData has to run after it to apply the stored width
        // to the pad.
        mSignaturePad.setMinWidth(paintSize / 3);
        mSignaturePad.setMaxWidth(paintSize);
        mSignaturePad.setOnSignedListener(new OnSignedListener() {
            @Override
            public void onStartSigning() {
            }

            @Override
            public void onSigned() {
                // The clear button is enabled while the pad reports a signature and disabled again
                // after a clear.
                cleanImgBtn.setEnabled(true);
            }

            @Override
            public void onClear() {
                cleanImgBtn.setEnabled(false);
            }
        });
    }

    // 改变画笔颜色，选中的颜色变大
    private void changeColorSmall(int num, String color) {
        // All six pairs are reset to small before the chosen one is enlarged, so only one swatch
        // looks selected; a num outside 1 to 6 leaves every swatch small but still sets the
        // colour.
        color1.setVisibility(View.VISIBLE);
        color2.setVisibility(View.VISIBLE);
        color3.setVisibility(View.VISIBLE);
        color4.setVisibility(View.VISIBLE);
        color5.setVisibility(View.VISIBLE);
        color6.setVisibility(View.VISIBLE);

        color1_big.setVisibility(View.GONE);
        color2_big.setVisibility(View.GONE);
        color3_big.setVisibility(View.GONE);
        color4_big.setVisibility(View.GONE);
        color5_big.setVisibility(View.GONE);
        color6_big.setVisibility(View.GONE);

        if (num == 1) {
            color1.setVisibility(View.GONE);
            color1_big.setVisibility(View.VISIBLE);
        } else if (num == 2) {
            color2.setVisibility(View.GONE);
            color2_big.setVisibility(View.VISIBLE);
        } else if (num == 3) {
            color3.setVisibility(View.GONE);
            color3_big.setVisibility(View.VISIBLE);
        } else if (num == 4) {
            color4.setVisibility(View.GONE);
            color4_big.setVisibility(View.VISIBLE);
        } else if (num == 5) {
            color5.setVisibility(View.GONE);
            color5_big.setVisibility(View.VISIBLE);
        } else if (num == 6) {
            color6.setVisibility(View.GONE);
            color6_big.setVisibility(View.VISIBLE);
        }

        // color must be a string that Color.parseColor accepts, such as "#fe0000".
        mSignaturePad.setPenColor(Color.parseColor(color));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.signature_back) { // 实现返回功能
            AutoLayoutConifg.getInstance().useDynamicDesignSize(1920, 1080)
                    .init(this);
            finish();
        } else if (v.getId() == R.id.signature_clear_button) { // 重签
            mSignaturePad.clear();
        } else if (v.getId() == R.id.signature_function_show_btn) { // 实现画笔功能的显示与隐藏
            if (showBool) {
                functionShowBtn
                        .setBackgroundResource(R.drawable.signature_upward_btn);
                functionRelative.startAnimation(mHiddenAction);
                // INVISIBLE, unlike GONE, keeps the toolbar's space in the layout while it is
                // hidden.
                functionRelative.setVisibility(View.INVISIBLE);
                showBool = false;
            } else {
                functionShowBtn
                        .setBackgroundResource(R.drawable.signature_down_btn);
                functionRelative.startAnimation(mShowAction);
                functionRelative.setVisibility(View.VISIBLE);
                showBool = true;
            }
        } else if (v.getId() == R.id.signature_completeButton) { // 完成签名
            // A null bitmap counts as no signature, and the pad stays open with a hint.
            Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap();

            if (null == signatureBitmap) {
                HintMessage.presentation(this, "你没有签名，请签名");
                return;
            } else {
                Intent intent = new Intent();
                intent.putExtra("handWrittenData",
                        convertBitmap2Bytes(signatureBitmap));
                // Result code 5 tells the caller that the PNG bytes are in the "handWrittenData"
                // extra.
                setResult(5, intent);
                AutoLayoutConifg.getInstance().useDynamicDesignSize(1920, 1080)
                        .init(this);
                finish();
            }
        } else if (v.getId() == R.id.signature_color_1) { // 画笔颜色1
            changeColorSmall(1, "#000000");
        } else if (v.getId() == R.id.signature_color_2) { // 画笔颜色2
            changeColorSmall(2, "#fe0000");
        } else if (v.getId() == R.id.signature_color_3) { // 画笔颜色3
            changeColorSmall(3, "#ff9900");
        } else if (v.getId() == R.id.signature_color_4) { // 画笔颜色4
            changeColorSmall(4, "#66cc66");
        } else if (v.getId() == R.id.signature_color_5) { // 画笔颜色5
            changeColorSmall(5, "#3366ff");
        } else if (v.getId() == R.id.signature_color_6) { // 画笔颜色6
            changeColorSmall(6, "#999999");
        }
    }

    /**
     * 将Bitmap转成byte[]
     */
    public static byte[] convertBitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 does not change the output.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

}
