/*
 * Wraps one xUtils request. A constructor stores the URL, a descriptive name, an optional request
 * string and the listener, and usually shows a loading dialog that cannot be cancelled. send(mode)
 * then issues a GET with the request's fields as query parameters, or a POST with the request
 * string as its body. The inner callback decodes Post-mode replies from Base64 as UTF-8, shows
 * toasts for common network failures and dismisses the dialog on error, cancel and finish. params
 * is built once and kept, so a second send on the same object reuses the first URL.
 */
package com.elbenor.tool;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.fenmevo.ElbeNor.R;
import com.elbenor.interfaceclass.OnHttpResListener;
import com.elbenor.view.dialog.WaitingDialog;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.xutils.common.Callback;
import org.xutils.ex.HttpException;
import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class HttpSender {
	private String mRequestUrl = "";
	private String mRequest = null;
	private String name = "http请求描述";
	private String firstCharForGetRequest = "?";
	private RequestParams params;
	private OnHttpResListener onHttpResListener;
	private Context context;
	private Dialog loadDialog;
	/**
	 * True means the success body is Base64 text to decode. send sets it for Post and Update only,
	 * so Get keeps the last value, which starts as true.
	 */
	private Boolean isBaseDecrypt=true;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getmRequest() {
		return mRequest;
	}

	public void setmRequest(String mRequest) {
		this.mRequest = mRequest;
	}

	public String getmRequestUrl() {
		return mRequestUrl;
	}

	public void setmRequestUrl(String mRequestUrl) {
		this.mRequestUrl = mRequestUrl;
	}

	public enum HttpMode{
		Get,Post,Update
	}

	/**
	 * The dialog appears before any request is sent; only the callback or a blank URL in send
	 * closes it, so send should follow construction.
	 */
	public HttpSender(String url, String name, Context context,OnHttpResListener onHttpResListener) {
		this.mRequestUrl = url;
		this.onHttpResListener = onHttpResListener;
		this.name = name;
		this.context = context;
		showDialog();
	}

	public HttpSender(String url, String name, String mRequest, Context context,OnHttpResListener onHttpResListener) {
		this.mRequestUrl = url;
		this.onHttpResListener = onHttpResListener;
		this.name = name;
		this.mRequest = mRequest;
		this.context = context;
		showDialog();
	}
	/**
	 * With showWaitnDlg false no dialog is created, and dismissDialog does nothing because
	 * loadDialog stays null.
	 */
	public HttpSender(String url, String name, String mRequest, Context context,OnHttpResListener onHttpResListener ,Boolean showWaitnDlg) {
		this.mRequestUrl = url;
		this.onHttpResListener = onHttpResListener;
		this.name = name;
		this.mRequest = mRequest;
		this.context = context;
		if(showWaitnDlg){
			showDialog();
		}

	}

	/**
	 * Update and Post both POST; they differ only in whether the response is Base64-decoded.
	 */
	public void send(HttpMode mode) {
		switch (mode){
			case Get:
				requestGet();
				break;
			case Update:
				isBaseDecrypt=false;
				requestPost();
				break;
			case Post:
				isBaseDecrypt=true;
				requestPost();
				break;
		}
	}

	private void requestGet() {
		if (StringUtil.isBlank(mRequestUrl)) {
			Log.e(this.name, "GET请求 Url为空");
			this.dismissDialog();
			return;
		}
		// With map entries a→1 and b→2 the URL becomes url?a=1&b=2, in the map's key order, each
		// value URL-encoded; the trailing & is removed after the loop.
		StringBuilder sb = new StringBuilder(mRequestUrl);
		if (mRequest != null) {
			if (StringUtil.isBlank(firstCharForGetRequest)) {
				firstCharForGetRequest = "&";
			}
			sb.append(firstCharForGetRequest);
			// mRequest is parsed by gsonUtil into a map whose entries become query pairs.
			Map map = gsonUtil.getInstance().Obj2Map(mRequest);
			for (String key : (Set<String>) map.keySet()) {
				sb.append(key + "=" + Uri.encode(String.valueOf(map.get(key))));
				sb.append("&");
			}
			sb.deleteCharAt(sb.length() - 1);
		}
		Log.e(this.name, "GET请求名称: " + name + "\nGET请求Url: " + sb.toString());
		if (params == null) {
			params = new RequestParams(sb.toString());
		}
		// A 30-second connect timeout; no custom SSL factory is set for GET.
		params.setConnectTimeout(30000);
		x.http().request(HttpMethod.GET, params, new onReqCallBack());
	}

	private void requestPost() {
		if (StringUtil.isBlank(mRequestUrl)) {
			Log.e(this.name, "POST请求 Url为空");
			this.dismissDialog();
			return;
		}
		// Kept from an earlier send if one ran, and the URL it was built with is used again.
		if (params == null) {
			params = new RequestParams(mRequestUrl);
		}
		// The 60-second timeout and the socket factory are set only when there is a body; a POST
		// without a request string uses the xUtils defaults.
		if (mRequest != null) {
			params.setConnectTimeout(60000);
			// The socket factory comes from a TLS context built on the platform's default trust
			// store, loaded in getSSLContext.
			params.setSslSocketFactory(getSSLContext(context).getSocketFactory());
			// Only the log line decodes the request; the body is sent exactly as stored in
			// mRequest.
			Log.e(this.name, "POST请求参数" + Base64util.getFromBASE64StringUtf(mRequest));
			params.setBodyContent(mRequest);
		}
		x.http().request(HttpMethod.POST, params, new onReqCallBack());
	}

	private class onReqCallBack implements Callback.CommonCallback<String> {

		@Override
		public void onSuccess(String result) {
			// Decoding happens before logging and before the listener, so the listener receives
			// plain text in Post mode and the raw body in Update mode.
			if(isBaseDecrypt){
				result=Base64util.getFromBASE64StringUtf(result);
			}
			Log.e(HttpSender.this.name, result.toString());
			onHttpResListener.onSuccess(result);
		}

		@Override
		public void onError(Throwable ex, boolean isOnCallback) {

			// The listener hears of the error before any toast. Only the four listed exception
			// types show a toast; any other is only logged.
			onHttpResListener.onError(ex, isOnCallback);
			// 网络错误优化处理
			if (ex instanceof ConnectException) {
				Toast.makeText(context, "网络连接异常", Toast.LENGTH_SHORT).show();
			} else if (ex instanceof HttpException) {
				Toast.makeText(context, "网络异常", Toast.LENGTH_SHORT).show();
			} else if (ex instanceof UnknownHostException) {
				Toast.makeText(context, "网络连接异常", Toast.LENGTH_SHORT).show();
			} else if (ex instanceof SocketTimeoutException) {
				Toast.makeText(context, "网络连接响应超时", Toast.LENGTH_SHORT).show();
			} else {
				Log.d("接口","onError: "+ex.toString());
			}
			HttpSender.this.dismissDialog();
		}

		@Override
		public void onCancelled(Callback.CancelledException cex) {
			onHttpResListener.onCancelled(cex);
			HttpSender.this.dismissDialog();
		}

		@Override
		public void onFinished() {
			onHttpResListener.onFinished(name);
			HttpSender.this.dismissDialog();
		}
	}

	/**
	 * 显示加载框
	 */
	public void showDialog() {
		// Each call creates a new Dialog and overwrites loadDialog, so only the latest one can be
		// dismissed through dismissDialog.
		loadDialog = new Dialog(context, R.style.loading_dialog);
		WaitingDialog.createCustomDialog(context, loadDialog);
		loadDialog.setCancelable(false);
		loadDialog.show();

	}

	/*
	* 关闭加载框
	* */
	public void dismissDialog() {
		if (loadDialog != null) {
			loadDialog.dismiss();
		}
	}

	/*
	* 获取SSLContext
	* */
	private static SSLContext getSSLContext(Context context){
		// Returns null only when the TLS protocol or the default trust algorithm is unavailable.
		// An init failure is printed and the context is returned without init.
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			SSLContext sslContext = SSLContext.getInstance("TLS");
			try {
				// 使用系统默认的证书校验
				trustManagerFactory.init((KeyStore) null);
				sslContext.init(null, trustManagerFactory.getTrustManagers(), new SecureRandom());
			}catch (KeyManagementException | KeyStoreException e){
				e.printStackTrace();
			}
			return  sslContext;
		}catch (NoSuchAlgorithmException e){
			e.printStackTrace();
			return  null;
		}
	}
}
