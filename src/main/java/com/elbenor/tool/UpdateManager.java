/*
 * Drives an update prompt and APK download. checkUpdateInfo stores the new version and cancel
 * callback, then shows a non-cancelable alert whose buttons reach onItemClick. The download button
 * opens a progress dialog and starts a background thread that streams the URL into a file under
 * external storage and posts DOWN_OVER to mHandler, which dismisses the dialog and launches the
 * package installer. The cancel paths record newVersion through SharedPreferencesTools and fire
 * UpdateCancelCallback. savePath, interceptFlag and progress are shared between the UI thread and
 * the download thread.
 */
package com.elbenor.tool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import com.fenmevo.ElbeNor.R;
import com.elbenor.constant.Constants;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnDismissListener;
import com.bigkoo.alertview.OnItemClickListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.melrodex.pdfdroid.analysis.FileUtils;

public class UpdateManager implements OnItemClickListener{
	/**
	 * Message codes the download thread posts to mHandler; only DOWN_OVER triggers work.
	 */
	private final static int DOWN_UPDATE = 1;
	private final static int DOWN_OVER = 2;

	/**
	 * Created in showDownloadDialog; mHandler dereferences it on DOWN_OVER, so a download must
	 * start through that method.
	 */
	AlertDialog progressDialog;
	private Context mContext;
	private UpdateCancelCallback mcancel;

	/**
	 * Default prompt text, replaced only when checkUpdateInfo receives a non-empty message.
	 */
	private String updateMsg = "有最新的软件包哦，亲快下载吧~~";
	private String newVersion;

	private String loadURL = "";
	private String downloadUrl;
	/**
	 * Static and written by the download thread, then read by installApk to rebuild the APK path.
	 */
	private static String savePath = "";
	/**
	 * Set by the progress dialog's cancel button; the read loop checks it after each chunk, so
	 * writing stops within one more 1024-byte buffer and DOWN_OVER is never posted.
	 */
	private boolean interceptFlag = false;

	private int progress;
	private Thread downLoadThread;
	private Dialog noticeDialog;

	private Dialog downloadDialog;

	private AlertView mAlertView;

	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so handleMessage
	 * runs there rather than on the download thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				break;
			case DOWN_OVER:
				if (progressDialog.isShowing())
					progressDialog.dismiss();
				installApk();
				break;
			default:
				break;
			}
		};
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * updateMsg must be non-null because isEmpty is called on it.
	 */
	public void checkUpdateInfo(String updateMsg,String downloadUrl, String newversion,UpdateCancelCallback cancel) {
		this.newVersion = newversion;
		this.mcancel = cancel;
		if (!updateMsg.isEmpty()) this.updateMsg = updateMsg;
		showNoticeDialog(downloadUrl);
	}

	private void showNoticeDialog(String downloadUrl) {
		this.downloadUrl = downloadUrl;
		FileUtils.deleteApkFile();
		// Builds an alert with one cancel button and one extra button at position 0; this class is
		// the click listener, so each choice lands in onItemClick.
		mAlertView = new AlertView("提示",updateMsg,  "取消", new String[]{"下载"}, null,mContext, AlertView.Style.Alert, this).setCancelable(false).setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(Object o) {

            }
        });
        mAlertView.show();
	}

	private void showDownloadDialog(String downloadUrl) {
		progressDialog = new AlertDialog.Builder(mContext).create();
		
		// The custom layout is set on the window after show(), because the dialog installs its own
		// content when first shown and would replace an earlier one; the cancel button lookup
		// below depends on that layout.
		progressDialog.show();
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.getWindow().setContentView(R.layout.updata_downapk_progress);
		
		ProgressBar progressBar = new ProgressBar(mContext);
		progressDialog.setView(progressBar);
		
		progressDialog.getWindow().findViewById(R.id.progress_btn_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				progressDialog.dismiss();
				interceptFlag = true;

				SharedPreferencesTools.saveUpdateCode(mContext, newVersion);

				FileUtils.deleteApkFile();
				mcancel.cancelCallback();
				
			}
		});
		
		// The download starts immediately after the dialog is wired, so the cancel button is live
		// for the whole transfer.
		downloadApk(downloadUrl);
	}

	private void downloadApk(String downloadUrl) {
		this.loadURL = downloadUrl;
		// Each call starts a new thread over the same shared Runnable and fields.
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				URL url = new URL(loadURL);

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();

				// The base directory is created before the APK subdirectory inside it; savePath
				// ends with a slash so the file name can be appended directly.
				savePath = FileUtils.getSDPath() + "/" + Constants.LOCAL_BASE_PATH;

				if (!FileUtils.isFileExist(savePath))
					FileUtils.creatSDDir(savePath);

				savePath = FileUtils.getSDPath() + "/" + Constants.LOCAL_APK_PATH + "/";
				if (!FileUtils.isFileExist(savePath))
					FileUtils.creatSDDir(savePath);
				
		        File  apkDir = new File(savePath); 
		        if (!apkDir.exists()) {  
		        	apkDir.mkdir(); 
		        }

				String apkFile = savePath + "AnyPDF.apk";
				File apk = new File(apkFile);
				FileOutputStream fos = new FileOutputStream(apk);

				int count = 0;
				byte buf[] = new byte[1024];

				// Reads up to 1024 bytes per pass and sets progress as a percentage of
				// Content-Length, e.g. 512000 of 1024000 bytes gives 50. A read of zero or less
				// marks end of stream: it posts DOWN_OVER and leaves before writing.
				do {
					int numread = is.read(buf);
					count += numread;
					progress = (int) (((float) count / length) * 100);

					mHandler.sendEmptyMessage(DOWN_UPDATE);
					if (numread <= 0) {
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					fos.write(buf, 0, numread);
				} while (!interceptFlag);

				fos.close();
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Returns silently when the file is missing; FLAG_ACTIVITY_NEW_TASK is needed because mContext
	 * may not be an Activity.
	 */
	private void installApk() {
		String apkFile = savePath + "AnyPDF.apk";
		File apkfile = new File(apkFile);
		if (!apkfile.exists()) {
			return;
		} 
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://" + apkfile.toString()),
				"application/vnd.android.package-archive");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(i);
	}

	@Override
	public void onItemClick(Object o, int position) {
		// Position 0 is the only extra button, so it always means download; CANCELPOSITION is the
		// alert's cancel button.
		switch (position){
			case 0:
				showDownloadDialog(this.downloadUrl);
				break;

			case AlertView.CANCELPOSITION:
				SharedPreferencesTools.saveUpdateCode(mContext, newVersion);
				mcancel.cancelCallback();
				break;

		}
	}
	
	public interface UpdateCancelCallback{
		void cancelCallback();
	}
}
