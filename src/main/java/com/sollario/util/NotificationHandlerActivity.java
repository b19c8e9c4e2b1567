/*
 * Opens the web page for a tapped push notification and records the tap. It reads the "pushID" and
 * "cupon" extras that FCMHandleService puts on the intent and sends a "clickpush" analytics event.
 * It then loads the coupon URL, or the promotion page when there is none, with the device's
 * registration id, OS and vendor id appended as query parameters. Pages talk back through
 * processCommand, which updates the action bar, menu flags and member fields inherited from
 * BaseActivity. Back navigation first walks the web view's history and then returns to
 * MainActivity.
 */
package com.sollario.util;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.sollario.BaseActivity;
import com.sollario.Debug;
import com.sollario.MainActivity;
import com.sollario.R;

import java.util.HashMap;

public class NotificationHandlerActivity extends BaseActivity {

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.action_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Both items are hidden on every menu preparation, whatever the isHome and isSetting flags
		// hold.
		menu.findItem(R.id.menu_home).setVisible(false);
		menu.findItem(R.id.menu_settings).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up steps back through the page history first; only when there is no history does it
			// open MainActivity and close this screen.
			if (webview.canGoBack())
			{
				webview.goBack();
				webview.getSettings().setSupportZoom(false);
				webview.getSettings().setBuiltInZoomControls(false);
			}
			else
			{
				Intent mainIntent = new Intent();
				mainIntent.setClass(this, MainActivity.class);
				this.startActivity(mainIntent);
				this.exitActivity(2);
			}
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onNewIntent(Intent intent) {
		Debug.info( "onNewIntent");
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String message = extras.getString("message");
			Debug.info( message);
		}
		// A push tapped while this screen is shown: start again with its page.
		if (intent != getIntent()) {
			// setIntent must come before recreate, so that the rebuilt onCreate reads the new
			// push's extras through getIntent.
			setIntent(intent);
			recreate();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Here the argument is the current intent, so onNewIntent only logs its "message" extra
		// and skips the recreate branch.
		onNewIntent(getIntent());
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.activity_main);

		progressBar = findViewById(R.id.progressBar);
		actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		String message = "";
		String content = "";
        String pushID = "";
		String url = "";
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			message = extras.getString("message");
			// The "" default keeps url non-null for the isEmpty check below; pushID has no default
			// and is null when the extra is absent.
			url = extras.getString("cupon", "");
			content = extras.getString("content");
            	pushID = getIntent().getExtras().getString("pushID");
		}
        HashMap<String, Object> props = new HashMap<String, Object>();
        props.put("pushid", pushID);
        props.put("memberid", getMemberID());
        // mJiceAPI is inherited; this event uses the same pushid and memberid keys as the
        // "showpush" event FCMHandleService sends.
        mJiceAPI.trackEventName("clickpush", props);
		webview = findViewById(R.id.webView);
		WebSettings settings = webview.getSettings();
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setSupportZoom(false);
        settings.setSavePassword(true);
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true); //加入這個屬性，則不會縮小
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(true); // 允許訪問檔案

		// enable Web Storage: localStorage, sessionStorage
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
			
		webview.setWebViewClient(webViewClient);
		webview.setWebChromeClient(webChromeClient);

		regid = getRegistrationId();
		// Picks the separator from whether the URL already has a query: "page?id=5" becomes
		// "page?id=5&regID=…", while "page" becomes "page?regID=…".
		if (!url.isEmpty()) {
			if (url.contains("?")) {
				webview.loadUrl(url + "&regID=" + regid + "&osID=Android&vendorID=" + VENDOR_ID);
			}
			else {
				webview.loadUrl(url + "?regID=" + regid + "&osID=Android&vendorID=" + VENDOR_ID);
			}
		} else {
			webview.loadUrl(PROMOTION_URL
					+ "?regID=" + regid + "&osID=Android&vendorID=" + VENDOR_ID);
		}
	}

	@Override
	protected void processCommand(String[] cmds) throws Exception  {
		// Expects at least a name and a value. Names match case-insensitively, and a value of "1"
		// means true while any other value means false.
		String cmd = cmds[0];
		String cmdValue = cmds[1];

		if ("IsBack".compareToIgnoreCase(cmd) == 0) {
			actionBar.setDisplayHomeAsUpEnabled(cmdValue.compareToIgnoreCase("1") == 0);
		}
		else if ("IsHome".compareToIgnoreCase(cmd) == 0) {
			isHome = cmdValue.compareToIgnoreCase("1") == 0;
			invalidateOptionsMenu();
		}
		else if ("IsSetting".compareToIgnoreCase(cmd) == 0) {
			isSetting = cmdValue.compareToIgnoreCase("1") == 0;
			invalidateOptionsMenu();
		}
		else if ("Title".compareToIgnoreCase(cmd) == 0) {
			actionBar.setTitle(cmdValue);
		}
		else if ("OpenWindow".compareToIgnoreCase(cmd) == 0) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(cmdValue)));
		}
		else if ("MemberID".compareToIgnoreCase(cmd) == 0) {
			MemberID = cmdValue;
		}
		else if ("MemberSex".compareToIgnoreCase(cmd) == 0) {
			MemberSex = cmdValue;
		}
		else if ("MemberYears".compareToIgnoreCase(cmd) == 0) {
			MemberYears = cmdValue;
		}
		else if ("AppID".compareToIgnoreCase(cmd) == 0) {
			storeAppID(cmdValue);
		}
		else if ("CardNo".compareToIgnoreCase(cmd) == 0) {
			CardNo = cmdValue;
			invalidateOptionsMenu();
		}
		else {
			// Unknown commands are only logged.
			Debug.log (cmd);
		}
	}

	private boolean isValidURL(String callUrl) {
		
		boolean isValid = false;
	    try {
	         isValid = URLUtil.isValidUrl(callUrl);
	         
	    } catch (Exception e) {
	          e.printStackTrace();
	          isValid = false;
	    }
	    
	    return isValid;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			// Unlike the Up button, when there is no history this starts MainActivity and then
			// still passes the key on to the default handling.
			if (webview.canGoBack()) {
				webview.goBack();
				webview.getSettings().setSupportZoom(false);
				webview.getSettings().setBuiltInZoomControls(false);
				return true;
			}
			else {
				Intent mainIntent = new Intent();
				mainIntent.setClass(this, MainActivity.class);
				this.startActivity(mainIntent);
				this.exitActivity(2);
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
