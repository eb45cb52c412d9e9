/*
 * Runs a signing screen: it reads page size, scroll, zoom and pass-through values from the
 * launching Intent, uses them to limit the drawing overlay's vertical range, and lets the user
 * either write text (mode "1") or draw freely (mode "2", used when the extra is missing or empty).
 * Pen width and stroke mode are kept in a private preferences file. setModePath pushes them into
 * static fields of OverlayInputView when the screen starts, after the size screen returns and
 * after the mode dialog is confirmed. Completing the signature and exiting both go through
 * setValue, which returns the image bytes, the overlay's bounding box and the pass-through extras
 * with result code 3.
 */
package com.dratetro.azt.handnote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fenmevo.ElbeNor.R;
import com.fenmevo.signature.selectcolor.AnimatedColorPickerDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.melrodex.ui.viewer.HintMessage;

public class HandNoteActivity extends Activity implements
        ColorPickerDialog.OnColorChangedListener {

    /**
     * Made visible only in text mode "1", where it supplies the exported image and is cleared by
     * the Clear item.
     */
    private HandTextView handTextView;

    /**
     * Drawing surface whose paint takes colour changes; its bounding box and bitmap size are
     * copied into the result.
     */
    private OverlayInputView overlay;

    /**
     * Options menu item ids, numbered consecutively from Menu.FIRST so they stay distinct;
     * onOptionsItemSelected switches on them.
     */
    private static final int COLOR_MENU_ID = Menu.FIRST;
    private static final int BLUR_MENU_ID = Menu.FIRST + 1;
    private static final int SAVEASIMG_MENU_ID = Menu.FIRST + 2;
    private static final int EXIT_MENU_ID = Menu.FIRST + 3;
    private static final int CLEAR_MENU_ID = Menu.FIRST + 4;
    private static final int SIZE_MENU_ID = Menu.FIRST + 5;

    //创建AlertDialog  选择签字模式    笔锋模式  常规模式
    //设置模式接口
    SharedPreferences mPre = null;
    /**
     * Holds pathMode and maxSizeScreen, kept apart from the file HandNoteSettings edits for image
     * type and quality.
     */
    private static String DATASTORAGE_Preference_FILE_NAME = "preferenceTest";
    /**
     * Order matters: the stored pathMode is an index into this array and selects the checked row
     * in the mode dialog.
     */
    private final String[] modeNames = new String[]{"笔峰模式", "常规模式"};
    /**
     * pathMode is the stored choice; whichMode holds the dialog's pending pick until OK writes it.
     */
    private int pathMode = 0; //模式
    private int whichMode = 0;

    private MaskFilter mEmboss;
    private MaskFilter mBlur;

    //缩放比例
    float zoom;
    //页面已经滚动距离
    float currentmoblieScrollX;
    float currentmoblieScrollY;
    //加载出来的整个PDF的高宽
    float viewWidth;
    float viewHeight;
    /**
     * page, pfxData, certPassword, zx, zy and num arrive as Intent extras and go back unchanged in
     * setValue.
     */
    private int page;
    private byte[] pfxData;
    private String certPassword;
    Paint mPaint;
    //底部图片高度
    float bottomHeight;
    //屏幕高度
    float screenheight;
    /**
     * "1" means text mode and "2" drawing mode; the raw extra is also copied into a static field
     * of OverlayInputView.
     */
    String isIdeaOrWriteSign;
    private float zx;
    private float zy;
    ProgressDialog mProgressDialog;
    //轮询专用
    private int num;
    LinearLayout menulinearLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.azt_handtext);
        overlay = (OverlayInputView) this.findViewById(R.id.handtextinputview);
        handTextView = (HandTextView) this.findViewById(R.id.handtextview);

        Intent intent = getIntent();
        setWriteRect(intent);

        //设置模式笔峰或者常规
        setModePath();
        //获取签字标志 1:文本绘制 2:图示绘制
        isIdeaOrWriteSign = intent.getStringExtra("isIdeaOrWriteSign");
        //把获取值给OverlayInputView
        OverlayInputView.isIdeaOrWriteSign = isIdeaOrWriteSign;
        // A missing or empty extra falls back to drawing mode "2".
        if (isEmpty(isIdeaOrWriteSign)) {
            isIdeaOrWriteSign = "2";
        }
        // Text mode starts handTextView's timer here, and onDestroy stops it under the same check.
        if ("1".equals(isIdeaOrWriteSign)) {
            handTextView.setVisibility(View.VISIBLE);
            handTextView.initInterTime();
        }
        // 滤镜效果
        mEmboss = new EmbossMaskFilter(new float[]{1, 1, 1}, 0.4f, 6, 3.5f);
        mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL);
    }

    /**
     * hand msg 设置矩形
     *
     * @param intent
     */
    private void setWriteRect(Intent intent) {
        // Missing extras default to 0, except zoom, which defaults to 1; screenheight is read as
        // an int extra and widened to float.
        viewWidth = intent.getFloatExtra("viewWidth", 0);
        viewHeight = intent.getFloatExtra("viewHeight", 0);
        currentmoblieScrollX = intent.getFloatExtra("currentmoblieScrollX", 0);
        zoom = intent.getFloatExtra("zoom", 1);
        currentmoblieScrollY = intent.getFloatExtra("currentmoblieScrollY", 0);
        page = intent.getIntExtra("page", 0);
        num = intent.getIntExtra("num", 0);
        zx = intent.getFloatExtra("zx", 0);
        zy = intent.getFloatExtra("zy", 0);
        screenheight = intent.getIntExtra("screenheight", 0);

        pfxData = intent.getByteArrayExtra("pfxData");
        certPassword = intent.getStringExtra("certPassword");
        bottomHeight = intent.getFloatExtra("bottomHeight", 0);

        //设置 overlay的范围  绘制时候
        if (currentmoblieScrollY <= 0) {
            // A negative scroll moves the top of the signing area down by -scrollY pixels; for
            // example, scrollY -120 gives a top of 120.
            OverlayInputView.signAreaTopHeight = (int) (-currentmoblieScrollY);
            // h is the screen height left below the page bottom at viewHeight - scrollY. Example:
            // screen 1920, viewHeight 1500 and scrollY -120 give 1620 and h 300, so the bottom
            // becomes 1619, one pixel inside; when h <= 0 the bottom is the exact edge.
            int h = (int) (screenheight - (viewHeight - currentmoblieScrollY));
            if (h > 0) {
                OverlayInputView.signAreaBottomHeight = (int) (viewHeight - currentmoblieScrollY - 1);
            } else if (h <= 0) {
                OverlayInputView.signAreaBottomHeight = (int) (viewHeight - currentmoblieScrollY);
            }

        } else if (currentmoblieScrollY > 0) {
            // With a positive scroll the area starts at 0 and the bottom follows the same rule;
            // viewHeight 3000, scrollY 500 and screen 1920 give h -580 and a bottom of 2500.
            OverlayInputView.signAreaTopHeight = 0;
            int h = (int) (screenheight - (viewHeight - currentmoblieScrollY));
            if (h > 0) {
                OverlayInputView.signAreaBottomHeight = (int) (viewHeight - currentmoblieScrollY - 1);
            } else if (h <= 0) {
                OverlayInputView.signAreaBottomHeight = (int) (viewHeight - currentmoblieScrollY);
            }

        }
    }

    /**
     * 设置绘制笔
     */
    private void setModePath() {

        // Reads the mode (0 or 1, an index into modeNames) and the pen width. The width is written back
        // so the key exists, then both radii are set to half of it; for example, 6 gives 3.0.
        mPre = this.getSharedPreferences(DATASTORAGE_Preference_FILE_NAME, Context.MODE_PRIVATE);
        //设置签字模式
        pathMode = mPre.getInt("pathMode", 0);// 知道状态[0,1]

        int maxSizeScreen = mPre.getInt("maxSizeScreen", 6);
        Editor e = mPre.edit();
        // commit writes synchronously, so later reads of this file in the same run see the value.
        e.putInt("maxSizeScreen", maxSizeScreen).commit();
        OverlayInputView.mRadiusMax = maxSizeScreen * 0.5f;
        OverlayInputView.mRadiusMin = maxSizeScreen * 0.5f;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Timers are stopped only in text mode, matching onCreate, which starts handTextView's
        // timer only there.
        if ("1".equals(isIdeaOrWriteSign)) {
            overlay.destroyTimer();
            handTextView.destroyTimer();
        }

    }

    /**
     * Callback from ColorPickerDialog; it sets the picked colour directly on the overlay's paint.
     */
    @Override
    public void colorChanged(int color) {
        overlay.getPaint().setColor(color);
    }

    /**
     * Adds five items; colour and exit also get numeric and letter shortcuts. Returning true lets
     * the menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, COLOR_MENU_ID, 0, "颜色").setShortcut('3', 'c');
        menu.add(0, SIZE_MENU_ID, 0, "笔宽");
        menu.add(0, SAVEASIMG_MENU_ID, 0, "完成签名");
        menu.add(0, CLEAR_MENU_ID, 0, "清除");
        menu.add(0, EXIT_MENU_ID, 0, "退出").setShortcut('9', 'x');
        return true;
    }

    /**
     * Palette handed to the animated colour picker, shown in this order.
     */
    public int[] styleColors = {
            Color.BLACK,
            Color.RED,
            0xFFFF9600,
            Color.YELLOW,
            Color.GREEN,
            0xFF00FF96,
            Color.BLUE,
            Color.MAGENTA,
            0xFF8F8F8F
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu action starts from a plain paint: no transfer mode, full alpha and no overlay
        // filter data.
        mPaint = overlay.getPaint();
        mPaint.setXfermode(null);
        mPaint.setAlpha(0xFF);
        overlay.setFilterDatas(null);

        switch (item.getItemId()) {
            case COLOR_MENU_ID:
                new AnimatedColorPickerDialog.Builder(HandNoteActivity.this)
                        .setTitle("选择一种颜色")
                        .setColors(styleColors)
                        .setOnColorClickListener(new AnimatedColorPickerDialog.ColorClickListener() {
                            @Override
                            public void onColorClick(int color) {
                                // The picked colour is set on the same paint object fetched at the
                                // start of this method.
                                mPaint.setColor(color);
                            }
                        })
                        .create()
                        .show();

                return true;
            case BLUR_MENU_ID:
                setModedialog();
                return true;
            case SAVEASIMG_MENU_ID:
                // Drawing mode exports the overlay bitmap and text mode exports handTextView's
                // image; any other value does nothing.
                if ("2".equals(isIdeaOrWriteSign)) {
                    saveDrawing();
                } else if ("1".equals(isIdeaOrWriteSign)) {
                    saveDraw();
                }

                return true;
            case EXIT_MENU_ID:
                close();
                return true;
            case CLEAR_MENU_ID:
                if ("2".equals(isIdeaOrWriteSign)) {
                    overlay.initCoordinate();
                    overlay.clear1();
                } else if ("1".equals(isIdeaOrWriteSign)) {
                    handTextView.removeAllText();
                }
                return true;
            case SIZE_MENU_ID:
                // Reads the stored width, turning a stored 0 into 6, and opens PaintSizeActivity
                // with request code 1; onActivityResult handles the reply.
                mPre = this.getSharedPreferences(DATASTORAGE_Preference_FILE_NAME, Context.MODE_PRIVATE);
                int maxSizeScreen = mPre.getInt("maxSizeScreen", 6);
                if (maxSizeScreen == 0) {
                    maxSizeScreen = 6;
                }
                Intent intent = new Intent();
                intent.setClass(this, PaintSizeActivity.class);
                intent.putExtra("maxSizeScreen", maxSizeScreen);
                startActivityForResult(intent, 1);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * @description 显示对话框方式保存
     */
    public void saveAsImage() {
        // Runs only when external storage is mounted and shows a toast otherwise. The file goes
        // under HandNote in the storage root and is named from the typed text plus the stored
        // type, so "sig" with PNG gives HandNote/sig.PNG.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            final SharedPreferences settings = getSharedPreferences(
                    "net.flyingwind.handnote_preferences", Context.MODE_PRIVATE);
            final String type = settings.getString("imagetype", "PNG");
            final String path = Environment.getExternalStorageDirectory()
                    .getAbsolutePath();
            final EditText text = new EditText(this);
            new AlertDialog.Builder(this).setTitle("请输入文件名")
                    .setIcon(android.R.drawable.ic_dialog_info).setView(text)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            String file = text.getText() + "." + type;
                            final File filename = new File(path + "/HandNote/"
                                    + file);
                            // Creates the HandNote folder on first use.
                            if (!filename.getParentFile().exists()) {
                                filename.getParentFile().mkdirs();
                            }
                            DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    saveAsImage(settings, type, filename);
                                }
                            };
                            // An existing file needs a second confirmation: "Yes" runs the shared
                            // listener to write it, and "No" leaves it untouched.
                            if (filename.exists()) {
                                new AlertDialog.Builder(HandNoteActivity.this)
                                        .setTitle("提示")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setMessage("同名文件已经存在是否覆盖？")
                                        .setPositiveButton("是", lis)
                                        .setNegativeButton("否", null).show();
                            } else {
                                saveAsImage(settings, type, filename);
                            }
                        }
                    }).setNegativeButton("取消", null).show();
        } else
            Toast.makeText(this, "存储卡没有加载或是只读的。", 1000).show();
    }

    /**
     * 保存为文件
     *
     * @param settings
     * @param type
     * @param filename
     */
    private void saveAsImage(SharedPreferences settings, String type,
                             File filename) {
        // A type of "JPEG" selects JPEG and any other value selects PNG; quality defaults to 80
        // when not stored.
        boolean result = handTextView.saveAsImage(filename,
                type.equals("JPEG") ? Bitmap.CompressFormat.JPEG
                        : Bitmap.CompressFormat.PNG, settings.getInt(
                        "imagequality", 80));
        if (result) {
            Toast.makeText(this, "保存文件成功", 1000).show();
        } else {
            Toast.makeText(this, "保存文件失败", 1000).show();
        }
    }

    /**
     * 绘制摸拟笔记 签名
     */
    public void saveDraw() {
        // Uses the same settings as saveAsImage but keeps the bytes in memory; null from
        // handTextView counts as nothing written, so a hint is shown and the screen stays open.
        SharedPreferences settings = getSharedPreferences(
                "net.flyingwind.handnote_preferences", Context.MODE_PRIVATE);
        String type = settings.getString("imagetype", "PNG");
        byte[] bytes = handTextView.saveAsImage(
                type.equals("JPEG") ? Bitmap.CompressFormat.JPEG
                        : Bitmap.CompressFormat.PNG, settings.getInt(
                        "imagequality", 80));
        if (bytes != null) {
            setValue(bytes);
        } else {
            HintMessage.presentation(HandNoteActivity.this, "你没有签名，请签名");
        }

    }

    /**
     * 绘制图示 签名
     */
    public void saveDrawing() {
        // A null overlay bitmap counts as no drawing and keeps the screen open with a hint;
        // otherwise the bitmap is PNG-encoded and returned to the caller.
        Bitmap bitmap = overlay.saveBitmap();
        if (bitmap != null) {
            byte[] bytes = convertBitmap2Bytes(bitmap);
            setValue(bytes);
        } else {
            HintMessage.presentation(HandNoteActivity.this, "你没有签名，请签名");
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 1 is handled. The returned maxSize, with 0 mapped to 6, is stored, and
        // setModePath then applies it to the overlay radii.
        if (resultCode == 1) {
            int maxSize = data.getExtras().getInt("maxSize");
            if (maxSize == 0) {
                maxSize = 6;
            }
            mPre = this.getSharedPreferences(DATASTORAGE_Preference_FILE_NAME, Context.MODE_PRIVATE);
            Editor e = mPre.edit();
            e.putInt("maxSizeScreen", maxSize).commit();
            setModePath();
        }
    }

    /**
     * 转换byte为bitmap
     *
     * @param bytes byte[]
     * @return bitmap
     */
    public static Bitmap convertBytes2Bimap(byte[] bytes) {
        // An empty array gives null; a non-empty array that cannot be decoded also gives null from
        // BitmapFactory. The array itself must not be null.
        if (bytes.length == 0) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * 转换bitmap为byte
     *
     * @param image
     * @return byte[]
     */
    public static byte[] convertBitmap2Bytes(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Always encodes as PNG; PNG is lossless, so the quality of 100 has no effect on the
        // output.
        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Builds the result for the caller and finishes with result code 3. value is null when
     * exiting, so the caller gets the same extras without image bytes. The bounding box and bitmap
     * size are read from the overlay's public fields at the moment of the call.
     */
    public void setValue(byte[] value) {
        Intent intent = new Intent();
        intent.putExtra("handWrittenData", value);
        intent.putExtra("minX", overlay.minX);//图片矩形的坐标
        intent.putExtra("minY", overlay.minY);
        intent.putExtra("maxX", overlay.maxX);
        intent.putExtra("maxY", overlay.maxY);
        intent.putExtra("pfxData", pfxData);
        intent.putExtra("certPassword", certPassword);
        intent.putExtra("page", page);

        intent.putExtra("isIdeaOrWriteSign", isIdeaOrWriteSign);//绘制标识

        intent.putExtra("zx", zx);//触屏位置坐标
        intent.putExtra("zy", zy);

        intent.putExtra("bitmapWidth", overlay.bitmapWidth);//签名图片的实际宽高
        intent.putExtra("bitmapHeight", overlay.bitmapHeight);

        intent.putExtra("num", num);//轮询专用索引

        this.setResult(3, intent);
        this.finish();

    }

    private void close() {
        setValue(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first Back press exits; auto-repeat events are ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            close();
        }
        return false;
    }

    private boolean isEmpty(String str) {
        return str == null || "".equals(str);
    }


    /**
     * 选择签字模式
     */
    public void setModedialog() {
        //创建AlertDialog
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("模式设置");
        // The list opens checked at pathMode, so OK without a click keeps the stored mode.
        whichMode = pathMode;
        // The listener only records the clicked row; nothing is stored until OK is pressed.
        ad.setSingleChoiceItems(modeNames, pathMode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                whichMode = which;
            }
        });

        ad.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK writes the pending choice and reruns setModePath, so pathMode is
                        // reloaded from the file.
                        mPre = HandNoteActivity.this.getSharedPreferences(DATASTORAGE_Preference_FILE_NAME, Context.MODE_PRIVATE);
                        Log.d("devtag", "==============whichMode============" + whichMode);
                        mPre.edit().putInt("pathMode", whichMode).commit();
                        //重新读取签字模式和笔宽
                        setModePath();
                    }
                });
        // Cancel changes nothing, and the next time the dialog opens whichMode is reset from
        // pathMode.
        ad.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        ad.create();
        ad.show();
    }

}
