/*
 * Shows the app's version name and asks the update server whether a newer build exists, revealing
 * a "new version" tag when one does. onCreate binds the views, fills in the version text and then
 * sends the update request. The parsed UpdateBean is kept in a field, and the click handler later
 * reads it to decide whether to pass the download details to UpdateManager. Until a response is
 * parsed, or if none ever is, updateBean stays null and tapping the update row only shows an error
 * toast.
 */
package com.elbenor.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmevo.ElbeNor.R;
import com.elbenor.bean.UpdateBean;
import com.elbenor.constant.Constants;
import com.elbenor.interfaceclass.OnHttpResListener;
import com.elbenor.tool.FileTool;
import com.elbenor.tool.HttpSender;
import com.elbenor.tool.ToastTool;
import com.elbenor.tool.UpdateManager;
import com.elbenor.tool.UpdateUtil;

import org.xutils.common.Callback.CancelledException;

public class AboutPdfActivity extends BaseActivity implements OnClickListener {

    private RelativeLayout back;
    private TextView versionTv, updateTagTv = null;
    private RelativeLayout updateRelat;

    /**
     * Set only in the success callback; onClick treats null as a failed check.
     */
    private UpdateBean updateBean = null;
    private UpdateManager mUpdateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        initView();
        initData();
        // initUpdate runs after initData and writes versionTv again, this time from
        // FileTool.getVersionName, so that value is what the user sees when both calls succeed.
        initUpdate();
    }

    private void initView() {
        back = (RelativeLayout) findBaseViewById(R.id.about_relat_back);
        versionTv = (TextView) findBaseViewById(R.id.about_tv_version);
        updateTagTv = (TextView) findBaseViewById(R.id.about_new_version_tv);
        updateRelat = (RelativeLayout) findBaseViewById(R.id.about_pdf_update_relat);

        back.setOnClickListener(this);
        updateRelat.setOnClickListener(this);
    }

    private void initData() {
        try {
            // Any failure reading the package info is caught and logged, and the text view keeps
            // its layout default.
            versionTv.setText(getVersionName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initUpdate() {
        try {
            versionTv.setText(FileTool.getVersionName(this));
            mUpdateManager = new UpdateManager(this);
            // The request body comes from UpdateUtil.getUpdateInfo; any exception here is only
            // logged, so no request is sent.
            updateApp(UpdateUtil.getUpdateInfo(this));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 更新应用
    private void updateApp(String body) {
        new HttpSender(Constants.update_url, "app更新", body, this,
                new OnHttpResListener() {

                    @Override
                    public void onSuccess(String response) {
                        updateBean = UpdateUtil.parsingUpdateData(response);
                        // Code "0" means the check itself worked; a version flag of "1" shows the
                        // tag and any other value hides it.
                        if (updateBean.code.equals("0")) {
                            if (updateBean.version
                                    .equals("1")) {
                                updateTagTv.setVisibility(View.VISIBLE);
                            } else {
                                updateTagTv.setVisibility(View.GONE);
                            }
                        } else {
                            ToastTool.showToast(AboutPdfActivity.this,
                                    "app新版本检测异常");
                        }
                    }

                    // onFinished, onError and onCancelled do nothing, so a failed request leaves
                    // the tag in its layout state and updateBean null.
                    @Override
                    public void onFinished(String requestName) {
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                    }

                    @Override
                    public void onCancelled(CancelledException cex) {
                    }
                }).send(HttpSender.HttpMode.Update);
    }

    // 获取当前版本
    private String getVersionName() throws Exception {
        PackageManager packageManager = getPackageManager();
        // Flags 0 asks for no extra package details, since only versionName is read.
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
                0);
        return packInfo.versionName;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.about_relat_back:
                this.finish();
                break;
            case R.id.about_pdf_update_relat:
                // Repeats the code and version checks from onSuccess, so the tap follows the last
                // parsed response; for example, code "0" with version "0" gives the "already
                // latest" toast.
                if (null != updateBean) {
                    if (updateBean.code.equals("0")) {
                        if (updateBean.version
                                .equals("1")) {
                            // UpdateManager receives the message, download URL and new version
                            // string; the cancel callback is empty, so dismissing the dialog
                            // changes nothing on this screen.
                            mUpdateManager.checkUpdateInfo(updateBean.versionMessage,
                                    updateBean.versionUrl1, updateBean.newVersion,
                                    new UpdateManager.UpdateCancelCallback() {
                                        @Override
                                        public void cancelCallback() {
                                        }
                                    });
                        } else {
                            ToastTool.showToast(this, "该版本已是最新版，无需更新");
                        }
                    } else {
                        ToastTool.showToast(this, "版本检测有误");
                    }
                } else {
                    ToastTool.showToast(this, "版本检测有误");
                }
                break;
            default:
                break;
        }
    }
}
