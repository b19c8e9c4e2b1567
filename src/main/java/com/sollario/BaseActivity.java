/*
 * Hosts the app's web pages in a WebView and connects them to native features for the activities
 * that extend it. The chrome client turns alerts from app pages that start with APP_SCHEME into
 * command arrays for the subclass's processCommand, and shows any other alert or confirm as a
 * native dialog. MyWebViewClient reloads each http(s) or file link itself, adding the registration
 * or app ID, VENDOR_ID and, on store-list pages, coarse location, and it picks the cache mode by
 * connectivity. Registration, app and member IDs share one private SharedPreferences file.
 * Calendar entries are built from mStoreName, mConsumeDateTime and mOrderNo, which must be set
 * before insertCalendar is called.
 */
package com.sollario;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.sollario.calendar.CalendarIntentHelper;
import com.sollario.util.LocationService;
import com.solmevan.jice.api.JiceConfig;
import com.solmevan.jice.api.JiceSDK;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public abstract class BaseActivity extends Activity {
    protected WebView webview;
    /**
     * Shown in onPageStarted and hidden in onPageFinished and in the request-based
     * onReceivedError, with no null check, so a subclass must assign it before the first page
     * loads.
     */
    protected ProgressBar progressBar;
    /**
     * Set again on each intercepted http(s) or file navigation: the stored registration ID, or the
     * app ID when none is stored. It is appended to app-page URLs as regID.
     */
    protected String regid;
    /**
     * Created lazily by getLocationInfo once coarse location is granted; its latitude and
     * longitude are read when store-list URLs are built.
     */
    protected LocationService locationService;

    //Check Ads
    private static final int RECEIVE_ANDROID_ADVERTISING_ID_OK = 8193;
    private static final int RECEIVE_ANDROID_ADVERTISING_ID_ERROR = 8194;
    /**
     * Written from the worker thread in fetchAdvertisingID; stays empty until that lookup
     * succeeds.
     */
    private String strAdId = "";
    /**
     * Filled once in onCreate from the package info and folded into VENDOR_ID.
     */
    protected String VersionName = "";

    /**
     * Keys in the PREFERENCE_NAME preferences file; storeRegistrationId saves the registration ID
     * together with PROPERTY_APP_VERSION.
     */
    public final static String PROPERTY_REG_ID = "registration_id";
    public final static String PROPERTY_APP_ID = "app_id";
    public final static String PROPERTY_IMEI = "device_imei";
    public final static String PROPERTY_MEMBER_ID = "member_id";

    public final static String PROPERTY_FIRST_START = "first_start";

    /**
     * Static and mutable. onCreate appends ",versionName,sdkInt" only while it still equals its
     * starting literal, so later activities in the same process don't append a second time; with
     * versionName 2.1 on SDK 33 it becomes the literal followed by ",2.1,33".
     */
    public static String VENDOR_ID = "HOLIDAY_ANDROID_FCM";

    /**
     * Prefix that marks a JavaScript alert as a command string rather than a message to show.
     */
    private static final String APP_SCHEME="HD://";
    public static final String PREFERENCE_NAME = "HOLIDAY_ANDROID_V2";
    public static final String PROPERTY_APP_VERSION = "appVersion";

    public static final String GCM_BROADCAST_MESSAGE_ACTION = "com.sollario.action.GCM_RECEIVED";
    public static final String GCM_DISPLAY_MESSAGE_BROADCAST_ACTION = "com.sollario.action.DISPLAY_MESSAGE";
    public static final String GCM_EXTRA_MESSAGE="message";
    public static final String GCM_EXTRA_TITLE = ".....";
    public static final String GCM_EXTRA_CONTENT="content";
    public static final String GCM_EXTRA_PUSH_ID="pushID";
    public static final String GCM_EXTRA_SOUND="sound";
    public static final String GCM_EXTRA_COUPON = "cupon";

    public static final String SENDER_ID="YOUR_SENDER_ID";

    public static final String SERVER_REGISTER_URL = "https://app.example/webservice/AppRegisterWebService.asmx/ModifyAppRegisterInfo";
    public static final String SERVER_UNREGISTER_URL = "https://app.example/webservice/AppRegisterWebService.asmx/ModifyAppUnRegisterInfo";
    /**
     * isAppPage accepts https pages on this URL's host; onPageFinished and onReceivedError also
     * match this exact text to clear history.
     */
    public static final String SERVER_URL = "https://app.example/index.aspx";
    public static final String CARD_URL="https://app.example/card/Card.aspx";
    public static final String PROMOTION_URL="https://app.example/Promotion/PromotionList.aspx";
    public static final String SETTINGS_URL="https://app.example/more/more.aspx";

    /**
     * Set in onCreate and used for the appstart event and, from a worker thread, the uploadADID
     * event.
     */
    protected JiceSDK mJiceAPI;

    //SolmeVan
    protected String UserName = "";
    /**
     * Sent with the advertising ID in the uploadADID event, read at that moment on the worker
     * thread.
     */
    protected String MemberID = "";
    protected String MemberSex = "";
    protected String MemberYears = "";
    protected String CardNo = "";

    protected boolean isHome = false;
    protected boolean isSetting = true;

    /**
     * Order details for a calendar entry. insertCalendar requires all three to be non-empty and
     * clears them afterwards; mConsumeDateTime is parsed as yyyy-MM-dd HH:mm.
     */
    protected String mStoreName,mConsumeDateTime,mOrderNo;

    /**
     * Request code passed to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 0x1001;


    /**
     * Request codes that onRequestPermissionsResult matches to decide what to retry.
     */
    private static final int REQUEST_CALENDAR = 10002;
    private static final int REQUEST_LOCATION = 10001;
    private static final int REQUEST_NOTIFICATION = 10003;

    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    /**
     * Half of the update interval, so 5000 ms.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /**
     * One client per activity; its networkError flag carries state from one page load to the next.
     */
    protected MyWebViewClient webViewClient = new MyWebViewClient();

    protected ActionBar actionBar;
    protected WebChromeClient webChromeClient = new WebChromeClient() {
        // Does nothing; progress is shown by MyWebViewClient on page start and finish.
        public void onProgressChanged(WebView view, int progress) {
        }
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        // Commands run only when the alert comes from isAppPage; the same prefix from any other
        // page is shown as an ordinary dialog.
        public boolean onJsAlert(WebView view, String url, String message,
                                 final JsResult result) {
            Debug.log(message);

            // The app's own pages send app commands as alerts: HD://name:arg,name:arg
            if (message.startsWith(APP_SCHEME) && isAppPage(url)) {
                String[] commands = message.substring(APP_SCHEME.length()).split(",");
                for (int i=0; i < commands.length; i++) {
                    try {
                        // The limit of 2 keeps later colons in the argument, so "open:a:b" becomes
                        // ["open","a:b"] and "close" becomes ["close"]; processCommand must check
                        // the array length.
                        String[] cmd = commands[i].split(":", 2);
                        processCommand(cmd);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Stops at the first failing command, and commands before it have already
                        // run; returning false hands the alert to WebView's default handling.
                        return false;
                    }
                }
                // cancel() releases the page's blocked alert() call without showing anything.
                result.cancel();
                return true;
            }

            // The dialog can't be dismissed without OK, so confirm() is the only way the
            // JavaScript call resumes.
            final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            builder.setCancelable(false);
            builder.create();
            builder.show();
            return true;
        }

        // OK maps to confirm (true in JavaScript) and the neutral Cancel button to cancel (false);
        // the dialog can't be dismissed otherwise, so one of them resolves the result.
        public boolean onJsConfirm(WebView view, String url, String message,
                                   final JsResult result) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage(message);
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    });
            builder.setNeutralButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            result.cancel();
                        }
                    });
            builder.setCancelable(false);
            builder.create();
            builder.show();
            return true;
        }

        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            mJiceAPI = JiceSDK.getInstance(getApplicationContext(), new JiceConfig());
            mJiceAPI.trackEventName("appstart");

            // VersionName is per instance, so the check against the starting literal is what stops
            // a second append across activities.
            if (VersionName.isEmpty() && VENDOR_ID.equals("HOLIDAY_ANDROID_FCM")) {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                VersionName = pInfo.versionName;
                VENDOR_ID = VENDOR_ID + "," + VersionName + "," + Build.VERSION.SDK_INT;
            }

            Debug.info("load solmeVan JiceSDK............");

        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Returns false when there is no active network, or when it is not connected or not available;
     * callers use it to choose between the default cache mode and cache only.
     */
    protected boolean checkInternet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            return false;
        }
        if (!networkInfo.isAvailable()) {
            return false;
        }

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Receives each command from onJsAlert as [name] or [name, argument]; an exception thrown here
     * skips the remaining commands of that alert.
     */
    protected abstract void processCommand(String[] cmd) throws Exception;

    /**
     * True for bundled asset pages and for https URLs whose host equals SERVER_URL's host,
     * ignoring case; null, plain http and any other host give false.
     */
    private boolean isAppPage(String url) {
        if (url == null) {
            return false;
        }
        if (url.startsWith("file:///android_asset/")) {
            return true;
        }
        Uri page = Uri.parse(url);
        Uri app = Uri.parse(SERVER_URL);
        return "https".equalsIgnoreCase(page.getScheme())
                && app.getHost().equalsIgnoreCase(page.getHost());
    }

    /**
     * When permission is missing it requests it and returns false, and onRequestPermissionsResult
     * calls back here on a grant. Otherwise it returns true only when the shared LocationService
     * reports availability; any exception counts as false.
     */
    public boolean getLocationInfo()
    {
        Debug.info("call getLocation");
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_LOCATION);

            return false;
        }

        try {
            // Kept after the first call, so later calls reuse the same service.
            if (this.locationService == null) {
               this.locationService = LocationService.getInstance(this);
            }
            if (this.locationService.locationServiceAvailable) {
                Debug.info("lat: " + this.locationService.latitude + " lon: " + this.locationService.longitude);
                return true;
            }
        } catch (Exception ex) {
        }
        return  false;
    }

    public boolean insertCalendar() {
        try {
            // A null field throws here, and the catch turns that into false.
            if (mStoreName.isEmpty() || mConsumeDateTime.isEmpty() || mOrderNo.isEmpty()) {
                return false;
            } else {
                // Opens the calendar app with an insert intent rather than writing to the
                // provider. Clearing the fields afterwards means a second call without new values
                // returns false.
                projectCalendar();

                mStoreName ="";mConsumeDateTime="";mOrderNo = "";

                return true;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Writes to the calendar provider directly. It finds the calendar for a fixed account name of
     * type LOCAL, creating it if needed, then inserts a three-hour event with an alert reminder;
     * the provider calls need calendar permissions.
     */
    private void addCalendars(){
        String[] calendarsProjection = new String[] {
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.CALENDAR_COLOR
        };
        // Selection arguments for the ACCOUNT_NAME and ACCOUNT_TYPE placeholders, in that order.
        String[] calendarsWhere = new String[] {"\u6b61\u5531\u5c4b",
                "LOCAL"};

        Context context = getApplicationContext();

        String calendarId = "";
        Cursor cur = getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                calendarsProjection,
                "((" + CalendarContract.Calendars.ACCOUNT_NAME + " = ?) AND (" +
                CalendarContract.Calendars.ACCOUNT_TYPE + " = ?))",
                calendarsWhere,
                null);

        if (cur.getCount() == 0) {
            ContentResolver cr = context.getContentResolver();
            ContentValues cv = new ContentValues();
            cv.put(CalendarContract.Calendars.ACCOUNT_NAME, "\u6b61\u5531\u5c4b");
            cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL");
            cv.put(CalendarContract.Calendars.NAME, "priv_" + "\u6b61\u5531\u5c4b");
            cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "\u6b61\u5531\u5c4b");
            cv.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF738359);
            cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
            cv.put(CalendarContract.Calendars.OWNER_ACCOUNT, "\u6b61\u5531\u5c4b");
            cv.put(CalendarContract.Calendars.VISIBLE, 1);
            cv.put(CalendarContract.Calendars.SYNC_EVENTS,1);

            // Rows in Calendars can only be inserted by a sync adapter, so the URI carries
            // CALLER_IS_SYNCADAPTER with the account name and type.
            Uri calSyncUri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "\u6b61\u5531\u5c4b")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL")
                    .build();

            if (cr.insert(calSyncUri, cv) == null) {
                Toast.makeText(context, getString(R.string.error_add_calendars), Toast.LENGTH_SHORT).show();
                return;
            }
            Cursor calendarCursor = getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                    calendarsProjection,
                    "((" + CalendarContract.Calendars.ACCOUNT_NAME + " = ?) AND (" +
                    CalendarContract.Calendars.ACCOUNT_TYPE + " = ?))",
                    calendarsWhere,
                    null);
            // Column 0 of the projection is _ID; the last matching row is taken as the target
            // calendar.
            calendarCursor.moveToLast();
            calendarId = calendarCursor.getString(0);

        } else {
            cur.moveToLast();
            calendarId = cur.getString(0);
        }

        // Get Date
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // For a value at 19:30 the event ends at 22:30. If parsing fails, the add is skipped and
        // both times stay at the moment of the call, giving a zero-length event.
        Calendar eventStart = Calendar.getInstance();
        Calendar eventEnd = Calendar.getInstance();
        try {
            eventStart.setTime(sdfDate.parse(mConsumeDateTime));
            eventEnd.setTime(sdfDate.parse(mConsumeDateTime));
            eventEnd.add(Calendar.HOUR, 3);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.DTSTART, eventStart.getTimeInMillis());
        values.put(CalendarContract.Events.DTEND,eventEnd.getTimeInMillis());
        values.put(CalendarContract.Events.TITLE, context.getResources().getString(R.string.cal_title));
        // Description is the store name, then the cal_desp text, then the order number.
        values.put(CalendarContract.Events.DESCRIPTION, mStoreName +
                context.getResources().getText(R.string.cal_desp)  +
                mOrderNo);
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());

        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        Uri event = cr.insert(CalendarContract.Events.CONTENT_URI, values);

        if (event != null) {

                // get the event ID that is the last element in the Uri
                long eventID = Long.parseLong(event.getLastPathSegment());

                ContentValues calAlarm = new ContentValues();
                calAlarm.put(CalendarContract.Reminders.EVENT_ID, eventID);
                calAlarm.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                // Alert 180 minutes before the start, that is three hours ahead.
                calAlarm.put(CalendarContract.Reminders.MINUTES, 180);
                getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, calAlarm);

                Toast.makeText(context, getString(R.string.add_calendars), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, getString(R.string.error_add_events), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the same title, description and three-hour window as addCalendars into
     * CalendarIntentHelper and starts the resulting intent. It starts it from the application
     * context, which is why FLAG_ACTIVITY_NEW_TASK is added.
     */
    private void projectCalendar() {
        Context context = getApplicationContext();
        // Get Date
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar eventStart = Calendar.getInstance();
        Calendar eventEnd = Calendar.getInstance();
        try {
            eventStart.setTime(sdfDate.parse(mConsumeDateTime));
            eventEnd.setTime(sdfDate.parse(mConsumeDateTime));
            eventEnd.add(Calendar.HOUR, 3);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        CalendarIntentHelper calendarIntentHelper = new CalendarIntentHelper();
        calendarIntentHelper.setTitle((String) context.getResources().getText(R.string.cal_title));
        calendarIntentHelper.setDescription(mStoreName +
                context.getResources().getText(R.string.cal_desp) +
                mOrderNo);
        calendarIntentHelper.setBeginTimeInMillis(eventStart.getTimeInMillis());
        calendarIntentHelper.setEndTimeInMillis(eventEnd.getTimeInMillis());
        calendarIntentHelper.setLocation(mStoreName);

        Intent intent = calendarIntentHelper.getIntentAfterSetting();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLocationInfo();
            }
        }
        if (requestCode == REQUEST_CALENDAR) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                insertCalendar();
            } else if (requestCode == REQUEST_CALENDAR) {
                projectCalendar();
            }
        }

    }

    /**
     * Rewrites navigations to add app parameters, sets zoom, brightness and cache mode for each
     * URL, and falls back to the bundled index page when a host lookup fails.
     */
    public class MyWebViewClient extends WebViewClient {
        /**
         * Set once the bundled offline page finishes loading. The next page to finish clears
         * history and resets it, so Back can't return to the offline page.
         */
        public boolean networkError = false;

        MyWebViewClient() {}

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Debug.log("shouldOverrideUrlLoading "+ url);
            // Phone, mail and other app links open in the app that handles them.
            if (!url.matches("(?i)(https?|file):.*")) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            if(checkInternet()) {
                view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            }
            else {
                view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            }

            // The app ID is the fallback for an empty registration ID; if both are empty, regID is
            // sent with an empty value.
            regid = getRegistrationId();

            if(regid.isEmpty())
            {
                regid = getAppID();
            }

            // Zoom is on only when the lower-cased URL contains scale=y, and it is turned off
            // again on each other navigation.
            if(url.toLowerCase().contains("scale=y")) {
                Debug.info("shouldOverrideUrlLoading scale=y");
                view.getSettings().setSupportZoom(true);
                view.getSettings().setBuiltInZoomControls(true);
            }
            else {
                view.getSettings().setSupportZoom(false);
                view.getSettings().setBuiltInZoomControls(false);
            }

            // Full brightness for any URL containing card.aspx; -1 hands brightness back to the
            // system for other pages.
            if(url.toLowerCase().contains("card.aspx")) {
                WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
                layoutpars.screenBrightness = 1.f;// 100 % brightness
                getWindow().setAttributes(layoutpars);
            }
            else {
                WindowManager.LayoutParams layoutpars = getWindow().getAttributes();
                layoutpars.screenBrightness = -1.f; // Turn screen brightness back to default
                getWindow().setAttributes(layoutpars);
            }


            // 取得定位
            if(isAppPage(url) && url.toLowerCase().contains("storelist.aspx")){
                String lat = "";
                String lon = "";
                boolean isLocationInfo = getLocationInfo();
                if(isLocationInfo){
                    lat = String.valueOf(locationService.latitude);
                    lon = String.valueOf(locationService.longitude);
                }

                // An existing query string takes & and otherwise ?, so "storelist.aspx?x=1" gains
                // "&regID=…", while "storelist.aspx" gains "?regID=…".
                if(url.toLowerCase().contains("?")) {
                    url+="&regID="+regid+"&osID=Android&vendorID="+VENDOR_ID+"&lat="+lat+"&lon="+lon;
                }
                else {
                    url+="?regID="+regid+"&osID=Android&vendorID="+VENDOR_ID+"&lat="+lat+"&lon="+lon;
                }
            }
            else if (isAppPage(url) && !(url.toLowerCase().contains("regid"))) {

                // On Android 13 and later, reaching the login page asks for notification
                // permission if it hasn't been granted.
                if (url.toLowerCase().contains("login.aspx")) {
                    Debug.info("contain loginpage check POST_NOTIFICATION");
                    Context thiscontext = getApplicationContext();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                        if (ContextCompat.checkSelfPermission(thiscontext,
                                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {

                            ActivityCompat.requestPermissions(BaseActivity.this,
                                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                    REQUEST_NOTIFICATION);
                        }
                    }
                }

                if (url.toLowerCase().contains("?")) {
                    url += "&regID=" + regid + "&osID=Android&vendorID=" + VENDOR_ID;
                } else {
                    url += "?regID=" + regid + "&osID=Android&vendorID=" + VENDOR_ID;
                }
            }

            Debug.log("shouldOverrideUrlLoading "+ url);
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted (WebView view, String url, Bitmap favicon) {
            // The cache mode is set here too because back/forward and loadUrl loads don't pass
            // through shouldOverrideUrlLoading.
            super.onPageStarted(view, url, favicon);

            Debug.log("onPageStarted "+ url);
            if(checkInternet()) {
                view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            }
            else {
                view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            }
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Matching uses contains, so the index URLs also match when they carry a query string or
         * fragment.
         */
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);

            Debug.log("onPageFinished: "+ url);

            if (networkError){
                Debug.log("clear history");
                networkError = false;
                view.clearHistory();
            } else {
                if (url.contains("file:///android_asset/index.html")){
                    Debug.log("networkError");
                    networkError = true;
                }
                else if(url.contains("https://app.example/index.aspx")){

                    // History is cleared when the home page finishes, so Back can't leave it for
                    // earlier pages.
                    Debug.log("Clear History");
                    view.clearHistory();
                }
            }

            super.onPageFinished(view, url);
        }

        /**
         * Errors on the home URL only clear history. Otherwise the cache is forced, and a DNS
         * failure loads the bundled index page, whose finish then sets networkError.
         */
        public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl) {
            if (failingUrl.contains("https://app.example/index.aspx"))
            {
                view.clearHistory();
                super.onReceivedError(view, errorCode, description, failingUrl);
                return;
            }

            view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                // Handle the error
                view.loadUrl("file:///android_asset/index.html");
            }
            Debug.err("Error: " +  errorCode + " " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }


        /**
         * Hides the spinner first. Hosts matching either payment-related substring get an error
         * dialog whose OK only closes it.
         */
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            progressBar.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Uri requestUri = request.getUrl();
                if (requestUri != null) {
                    String host = requestUri.getHost().toLowerCase();

                    if (host.contains("taishinbank.com.tw") || host.contains("onlinepay")) {
                        String errorPayMessage = BaseActivity.this.getResources().getString(R.string.error_pay);
                        final AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                        builder.setMessage(errorPayMessage);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        builder.setCancelable(false);
                        builder.create();
                        builder.show();
                    }
                }
            }
            view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            // WebViewClient's default here passes main-frame errors on to the older
            // onReceivedError overload, which supplies the offline fallback.
            super.onReceivedError(view, request, error);
        }

    }

    /**
     * Returns versionCode. Failing to find its own package is turned into an unchecked exception.
     */
    private int getAppVersion() {
        try {
            Context context = getApplicationContext();
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Any code other than SUCCESS asks Play services to make itself available, shows the
     * resolution dialog when the user can fix the problem, and returns false. Only on success does
     * it start the advertising-ID fetch.
     */
    protected boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                GoogleApiAvailability.getInstance().getErrorDialog(this, resultCode,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        } else {
            fetchAdvertisingID();
        }

        return true;
    }

    /**
     * getAdvertisingIdInfo blocks, so it runs on a new thread. The ID is uploaded only when
     * limit-ad-tracking is off; the log line in the else branch marks limited tracking, not a
     * failed lookup.
     */
    private void fetchAdvertisingID() {

        Activity activity = this;

        new Thread(new Runnable() {
            public void run() {

                AdvertisingIdClient.Info adInfo = null;
                try
                {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                } catch (IOException e)
                {
                    Debug.err(e.getMessage());
                } catch (Exception e) {
                    Debug.err(e.getMessage());
                }

                // Either exception leaves adInfo null, and the thread ends without tracking
                // anything.
                if (adInfo == null) {
                    return;
                }

                strAdId = adInfo.getId();
                Debug.info("strAdId "+ strAdId);
                final boolean isLAT = adInfo.isLimitAdTrackingEnabled();
                if (!isLAT)
                {
                    HashMap<String,String> m = new HashMap<>();
                    m.put("ADID", strAdId);
                    m.put("memberid", MemberID);
                    mJiceAPI.trackEventName("uploadADID", m);
                }else
                {
                    Debug.info("get ADID error ============================");
                }
            }
        }).start();
    }

    /**
     * Returns "" when no member ID has been stored, and logs that case.
     */
    protected String getMemberID(){
        SharedPreferences prefs = getAppSharePreferences();
        String memberId = prefs.getString(PROPERTY_MEMBER_ID, "");
        if (memberId.isEmpty()) {
            Debug.info("User Name not found.");
        }
        return memberId;
    }


    /**
     * Returns "" when nothing is stored. Because the version defaults to Integer.MIN_VALUE, a
     * missing saved version always counts as a change.
     */
    protected String getRegistrationId() {
        final SharedPreferences prefs = getAppSharePreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Debug.err("Registration not found.");
            return "";
        }
        // A changed app version is only logged; the stored ID is still returned.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            Debug.info("App version changed.");
        }
        return registrationId;
    }

    /**
     * Returns "" when no app ID has been stored; shouldOverrideUrlLoading uses it when there is no
     * registration ID.
     */
    protected String getAppID(){
        final SharedPreferences prefs = getAppSharePreferences();
        String appID = prefs.getString(PROPERTY_APP_ID, "");
        if (appID.isEmpty()) {
            Debug.info("App ID not found.");
        }
        return appID;
    }

    private SharedPreferences getAppSharePreferences() {
        return getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Saves the ID together with the current versionCode. commit() writes synchronously before
     * returning.
     */
    protected void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getAppSharePreferences();
        int appVersion = getAppVersion();
        Debug.info("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    protected void storeMemberID(String memberID){
        SharedPreferences prefs = getAppSharePreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_MEMBER_ID, memberID);
        editor.commit();
    }

    /**
     * Writes only when the new ID is non-empty and differs from the saved one, so an empty value
     * never wipes a stored ID.
     */
    protected void storeAppID(String appID) {
        final SharedPreferences prefs = getAppSharePreferences();
        String saveAppID  = prefs.getString(PROPERTY_APP_ID, "");
        if (!appID.isEmpty() && !saveAppID.equals(appID)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PROPERTY_APP_ID, appID);
            editor.commit();
        }
    }


    /**
     * 0 kills the process, 1 exits the VM and 2 only finishes this activity; any other value does
     * nothing. finish() in each catch is the fallback if the call throws.
     */
    public void exitActivity(int type) {
        switch (type) {
            case 0: try {
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Exception e) { finish(); }
            break;
            case 1: try {
                System.exit(0);
            } catch (Exception e) { finish(); }
            break;
            case 2: try {
                finish();
            } catch (Exception e){ finish(); }
            break;
        }
    }
}
