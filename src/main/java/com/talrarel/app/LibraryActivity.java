/*
 * Extends MainActivity so that its WebView can call into native code through JavaScript prompts
 * sent to a sentinel URL. The page can ask whether the system is in dark or light mode, and it can
 * hand over a list of games to watch for sales. That list goes to SaleJob.sync, followed by the
 * notification-permission flow. On every resume the page is asked to refresh its palette. Window
 * insets become padding on the content view.
 */
package com.talrarel.app;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONObject;

public class LibraryActivity extends MainActivity
{
	/**
	 * Set in onCreate from the content view's first child, and null until then, which is why
	 * onResume checks it.
	 */
	private WebView webView;

	@Override protected void onResume()
	{
		super.onResume();
		// The && guard makes this a no-op when the page has not defined refreshSystemPalette.
		if(webView != null) webView.evaluateJavascript(
			"window.refreshSystemPalette && window.refreshSystemPalette()",null);
	}

	@Override public void onCreate(Bundle state)
	{
		super.onCreate(state);
		ViewGroup content=findViewById(android.R.id.content);
		// This assumes super.onCreate has already placed a WebView as the first child of the
		// content view.
		webView=(WebView)content.getChildAt(0);
		content.setOnApplyWindowInsetsListener((view,insets)->
		{
			view.setPadding(insets.getSystemWindowInsetLeft(),insets.getSystemWindowInsetTop(),
				insets.getSystemWindowInsetRight(),insets.getSystemWindowInsetBottom());
			// Consuming the insets stops child views from applying the same system-bar padding a
			// second time.
			return insets.consumeSystemWindowInsets();
		});
		webView.setWebChromeClient(new WebChromeClient()
		{
			// Prompts to the app's sentinel URL act as a bridge from the page to native code.
			@Override public boolean onJsPrompt(WebView view,String url,String message,
				String defaultValue,JsPromptResult result)
			{
				if("https://talrarel.invalid/".equals(url)&&"talrarel-system-mode".equals(message))
				{
					// The mode is read at prompt time, so the answer follows the current
					// configuration: "dark" when the night bit is set, otherwise "light".
					result.confirm((getResources().getConfiguration().uiMode
						&Configuration.UI_MODE_NIGHT_MASK)==Configuration.UI_MODE_NIGHT_YES
						?"dark":"light");
					return true;
				}
				if("https://talrarel.invalid/".equals(url)&&"talrarel-sale-alerts".equals(message))
				{
					try
					{
						// defaultValue carries the JSON request, and any parse or sync failure is
						// answered with "error".
						JSONObject r=new JSONObject(defaultValue);
						SaleJob.sync(LibraryActivity.this,r);
						NotificationManager m=getSystemService(NotificationManager.class);
						// On API 33+ without the permission, the runtime dialog is requested only
						// once, remembered by the "asked" preference. After that, only an explicit
						// ask opens settings.
						if(r.optBoolean("ask")&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU&&
							checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
							!=PackageManager.PERMISSION_GRANTED)
						{
							if(!getPreferences(MODE_PRIVATE).getBoolean("asked",false))
							{
								getPreferences(MODE_PRIVATE).edit().putBoolean("asked",true).apply();
								requestPermissions(new String[]{
									android.Manifest.permission.POST_NOTIFICATIONS},723);
							}
							else if(r.optBoolean("explicit")) openSettings();
						}
						else if(r.optBoolean("ask")&&r.optBoolean("explicit")&&
							!m.areNotificationsEnabled()) openSettings();
						// The permission request is asynchronous, so right after requesting it
						// this reports the state from before the dialog.
						result.confirm(m.areNotificationsEnabled()?"on":"blocked");
					}catch(Exception e){result.confirm("error");}
					return true;
				}
				// Any other prompt gets the default WebChromeClient handling.
				return super.onJsPrompt(view,url,message,defaultValue,result);
			}
		});
	}

	private void openSettings()
	{
		startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
			.putExtra(Settings.EXTRA_APP_PACKAGE,getPackageName()));
	}

}
