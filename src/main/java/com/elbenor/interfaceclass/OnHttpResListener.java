/*
 * Callback contract that HttpSender reports to. onSuccess gets the body, Base64-decoded as UTF-8
 * except in Update mode. onError and onCancelled pass on xUtils failures. onFinished receives the
 * sender's name.
 */
package com.elbenor.interfaceclass;

import org.xutils.common.Callback;

public interface OnHttpResListener {
	public void onSuccess(String response);

	public void onError(Throwable ex, boolean isOnCallback);

	public void onCancelled(Callback.CancelledException cex);

	public void onFinished(String requestName);
}
