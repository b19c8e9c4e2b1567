package com.sollario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
    }

    /**
     * regID is empty for a fresh activity, as nothing has been stored yet.
     */
    private String query() {
        return "regID=&osID=Android&vendorID=" + BaseActivity.VENDOR_ID;
    }

    /**
     * shouldOverrideUrlLoading must return true, meaning the activity loads the URL itself; the
     * URL it then loaded is returned so tests can compare the rewritten form.
     */
    private String navigate(String url) {
        assertTrue(activity.webViewClient.shouldOverrideUrlLoading(webView, url));
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * JsResult needs a receiver, so an empty one is given; the value returned is onJsAlert's, true
     * when the client handled the alert itself.
     */
    private boolean alert(String pageUrl, String message) {
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
            }
        });
        return activity.webChromeClient.onJsAlert(webView, pageUrl, message, result);
    }

    @Test
    public void startLoadsTheSiteWithTheDeviceQueryAndChecksPlayServices() {
        assertEquals(BaseActivity.SERVER_URL + "?" + query(), shadowOf(webView).getLastLoadedUrl());
        assertTrue(BaseActivity.VENDOR_ID.startsWith("HOLIDAY_ANDROID_FCM,2.0,"));
        assertNotNull(activity.getActionBar());
        assertNotNull(activity.findViewById(R.id.progressBar));
        // Play services are absent on this host: the resolution dialog shows.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void navigationAddsTheQueryOnce() {
        // A URL with a query gets the device query after &, and one without gets it after ?; a URL
        // already holding regID is loaded unchanged.
        assertEquals("https://app.example/a.aspx?x=1&" + query(), navigate("https://app.example/a.aspx?x=1"));
        assertEquals("https://app.example/b.aspx?" + query(), navigate("https://app.example/b.aspx"));
        String withQuery = "https://app.example/c.aspx?regID=7";
        assertEquals(withQuery, navigate(withQuery));
        // other sites get no device data
        assertEquals("https://other.example/d.aspx", navigate("https://other.example/d.aspx"));
    }

    @Test
    public void navigationRulesForCardScaleAndLogin() {
        navigate("https://app.example/card/Card.aspx");
        // Card.aspx raises the window to full brightness 1, and the next page resets it to -1,
        // which lets the system brightness apply again. scale=y turns zoom and built-in zoom
        // controls on. A login page turns zoom off and asks for the notification permission.
        assertEquals(1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        navigate("https://app.example/index.aspx?scale=y");
        assertEquals(-1f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertTrue(webView.getSettings().supportZoom());
        assertTrue(webView.getSettings().getBuiltInZoomControls());
        navigate("https://app.example/member/login.aspx");
        assertFalse(webView.getSettings().supportZoom());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void storeListGetsTheLocation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(25.03);
        here.setLongitude(121.56);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        // With coarse location granted and a last network location, lat=25.03 and lon=121.56
        // follow the device query.
        assertEquals("https://app.example/store/storelist.aspx?" + query() + "&lat=25.03&lon=121.56",
                navigate("https://app.example/store/storelist.aspx"));
    }

    @Test
    public void storeListWithoutPermissionAsksForItAndSendsNoLocation() {
        // storelist.aspx is matched anywhere in the path. Without the permission, lat and lon are
        // sent empty and coarse location is requested.
        assertEquals("https://app.example/storelist.aspx?a=1&" + query() + "&lat=&lon=",
                navigate("https://app.example/storelist.aspx?a=1"));
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void hostLookupErrorLoadsTheOfflinePageAndClearsHistory() {
        activity.webViewClient.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup",
                "https://app.example/store/list.aspx");
        // A host lookup failure loads the app's bundled offline page instead.
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());

        activity.webViewClient.onPageFinished(webView, "file:///android_asset/index.html");
        assertFalse(shadowOf(webView).wasClearHistoryCalled());
        // Finishing the offline page leaves the history, and finishing SERVER_URL clears it.
        activity.webViewClient.onPageFinished(webView, BaseActivity.SERVER_URL);
        assertTrue(shadowOf(webView).wasClearHistoryCalled());
    }

    @Test
    public void paymentHostErrorShowsTheErrorPayDialog() {
        // Both test requests are main-frame GETs, so only the host differs: an error on the
        // payment host shows the error_pay dialog, and one on another host shows none.
        activity.webViewClient.onReceivedError(webView, request("https://onlinepay.bank.example/pay"), error());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.error_pay), shadowOf(dialog).getMessage());
    }

    @Test
    public void otherResourceErrorsShowNoDialog() {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity.webViewClient.onReceivedError(webView, request("https://cdn.example/x.png"), error());
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pageCommandsFromTheAppsOwnPagesRun() {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Pairs are split at commas, and each key from its value at a colon. The alert is consumed
        // and no dialog appears.
        assertTrue(alert("https://app.example/member/info.aspx",
                "HD://Title:Member,IsBack:1,MemberID:M123,AppID:A9,MemberSex:F"));
        assertEquals("Member", activity.getActionBar().getTitle().toString());
        assertEquals("M123", activity.MemberID);
        assertEquals("F", activity.MemberSex);
        assertEquals("M123", activity.getMemberID());
        assertEquals("A9", activity.getAppID());
        // With no registration id the stored app id is the regID sent.
        assertTrue(navigate("https://app.example/x.aspx").contains("regID=A9&"));
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void alertsFromOtherSitesShowADialog() {
        // The same text from another host is not run: the member id stays empty and the text is
        // shown as an ordinary alert dialog.
        assertTrue(alert("https://evil.example/page", "HD://MemberID:X"));
        assertEquals("", activity.getMemberID());
        assertEquals("HD://MemberID:X", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aCommandWithoutAValueDoesNotCrash() {
        // A key with no value makes onJsAlert return false, leaving the alert to WebView. In
        // OpenWindow only the first colon separates key from value, so the whole URL reaches the
        // ACTION_VIEW intent.
        assertFalse(alert("https://app.example/a.aspx", "HD://Title"));
        assertTrue(alert("https://app.example/a.aspx", "HD://OpenWindow:https://other.example/doc"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://other.example/doc"), view.getData());
    }

    @Test
    public void menuShowsHomeAndSettingsAsTheCommandsSay() {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_home).isVisible());
        assertTrue(menu.findItem(R.id.menu_settings).isVisible());

        alert("https://app.example/a.aspx", "HD://IsHome:1,IsSetting:0");
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_home).isVisible());
        assertFalse(menu.findItem(R.id.menu_settings).isVisible());

        // Both items are handled, and each loads its page with the device query after ?.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.menu_settings)));
        assertEquals(BaseActivity.SETTINGS_URL + "?" + query(), shadowOf(webView).getLastLoadedUrl());
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.menu_home)));
        assertEquals(BaseActivity.SERVER_URL + "?" + query(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInTheWebViewElseLeaves() {
        shadowOf(webView).pushEntryToHistory("https://app.example/a.aspx");
        shadowOf(webView).pushEntryToHistory("https://app.example/b.aspx");
        // With two history entries, the first back goes back in the WebView. The second, with no
        // history left, finishes the activity. Both presses are consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addCalendarOpensTheInsertScreen() {
        alert("https://app.example/order.aspx",
                "HD://StoreName:Xinyi,ConsumeDateTime:2026-12-24 12:30,OrderNo:A001,AddCalendar:1");
        Intent insert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(insert);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
        assertEquals(activity.getString(R.string.cal_title), insert.getStringExtra(CalendarContract.Events.TITLE));
        // The description is the store name, the cal_desp text, then the order number.
        assertEquals("Xinyi" + activity.getString(R.string.cal_desp) + "A001",
                insert.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals("Xinyi", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        long begin = insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(begin);
        assertEquals(12, start.get(Calendar.HOUR_OF_DAY));
        // The begin time takes the consume time's hour, 12, and the event lasts three hours: 3 ×
        // 60 × 60 × 1000 = 10,800,000 ms.
        assertEquals(3 * 60 * 60 * 1000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - begin);
    }

    @Test
    public void addCalendarWithAMissingFieldOpensNothing() {
        // Without ConsumeDateTime no intent is started at all.
        alert("https://app.example/order.aspx", "HD://StoreName:Xinyi,OrderNo:A001,AddCalendar:1");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "connect"; }
        };
    }

    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }
}
