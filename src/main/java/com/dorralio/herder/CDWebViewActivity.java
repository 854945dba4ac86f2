/*
 * Shows a web page whose URL comes from the launching intent's "param_url" extra, with JavaScript
 * enabled. A nested client keeps every followed link inside the same WebView.
 */
package com.dorralio.herder;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class CDWebViewActivity extends Activity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		webView = (WebView)findViewById(R.id.webview);
		if(webView != null)
		{
			Bundle extras = getIntent().getExtras();
			String url = extras.getString("param_url");
            webView.getSettings().setJavaScriptEnabled(true); 
            webView.setWebViewClient(new CDWebViewClient());
            webView.loadUrl(url);
		}
		else
		{
			Log.e( "DorraLio", "DID NOT find webView");
		}
	}
	
	private class CDWebViewClient extends WebViewClient
	{
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Loading the URL here and returning true keeps navigation in this view instead of
			// passing it to another app.
			view.loadUrl(url);
			return true;
		}
	}


}
