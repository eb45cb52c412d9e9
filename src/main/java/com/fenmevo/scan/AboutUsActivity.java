/*
 * Shows a vendor web page inside a WebView with JavaScript enabled. Link navigation stays inside
 * the view, and the back key steps through the page history before it closes the activity.
 */
package com.fenmevo.scan;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenmevo.ElbeNor.R;

public class AboutUsActivity extends Activity{
	private WebView aboutuswebview;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);   
        setContentView(R.layout.scan_aboutus);   
        aboutuswebview = (WebView) findViewById(R.id.aboutuswebview);
        WebSettings webSettings = aboutuswebview.getSettings();  
        webSettings.setJavaScriptEnabled(true); 
		aboutuswebview.setWebViewClient(new myWebViewClient());
		aboutuswebview.setWebChromeClient(new myWebChromeClient());
		aboutuswebview.loadUrl("http://www.vendor.example/");		
	}
	 @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back is consumed only while the WebView has history; otherwise the default handling
			// finishes the activity.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && aboutuswebview.canGoBack()) {
				aboutuswebview.goBack();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
	 private class myWebViewClient extends WebViewClient {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true keeps followed links inside this WebView
				// instead of handing them to another app.
				view.loadUrl(url);
				return true;
			}
		}

		private class myWebChromeClient extends WebChromeClient {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				
			}
		}
}
