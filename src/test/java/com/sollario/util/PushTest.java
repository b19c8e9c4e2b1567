/*
 * Tests push handling. FCMHandleService turns a received message into a notification and a new
 * token into a registration, and NotificationHandlerActivity opens a tapped push. The code sends
 * analytics events and registrations to StubServer, and the tests read them back from it. setUp
 * gives each test a connected Wi-Fi network, a fresh analytics SDK and member id M7 in the
 * preferences, which events report as memberid. Events and registrations arrive later, so the
 * await helpers poll the stub or the preferences while running the main looper.
 */
package com.sollario.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;
import com.sollario.BaseActivity;
import com.sollario.MainActivity;
import com.sollario.R;
import com.solmevan.jice.api.JiceSDK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String COUPON = "https://app.example/coupon/Coupon.aspx?id=5";
    private Application app;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        StubServer.reset();
        app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected Wi-Fi is the active network, so code that checks connectivity before sending
        // goes ahead.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The analytics SDK keeps the first context of the process; each test has its own.
        Field instance = JiceSDK.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // commit writes synchronously, unlike apply, so the member id is stored before any test
        // reads it.
        app.getSharedPreferences(BaseActivity.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString(BaseActivity.PROPERTY_MEMBER_ID, "M7").commit();
    }

    private static RemoteMessage message(boolean withNotification) {
        return message(withNotification, "P1", COUPON);
    }

    private static RemoteMessage message(boolean withNotification, String pushId, String coupon) {
        // The gcm.n keys form the notification payload that RemoteMessage.getNotification reads.
        // pushID and cupon are plain data keys that are passed on to the screen a tap opens.
        Bundle bundle = new Bundle();
        if (withNotification) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", "Sale");
            bundle.putString("gcm.n.body", "Half price tonight");
        }
        bundle.putString("pushID", pushId);
        bundle.putString("cupon", coupon);
        return new RemoteMessage(bundle);
    }

    /**
     * Up to 100 rounds of 100 ms, about 10 seconds. Each round runs the main looper, then scans
     * every recorded event for the name. A timeout fails with an AssertionError naming the event.
     */
    private static JSONObject awaitEvent(String name) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (JSONObject event : StubServer.events()) {
                if (name.equals(event.getString("eventname"))) {
                    return event;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("event not received: " + name);
    }

    /**
     * Same polling for up to about 15 seconds, until PROPERTY_REG_ID holds a non-empty value.
     */
    private String awaitRegistrationId() throws Exception {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String regId = app.getSharedPreferences(BaseActivity.PREFERENCE_NAME, Context.MODE_PRIVATE)
                    .getString(BaseActivity.PROPERTY_REG_ID, "");
            if (!regId.isEmpty()) {
                return regId;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("registration id not stored");
    }

    @Test
    public void pushReceivedPostsANotificationThatOpensTheCoupon() throws Exception {
        Robolectric.setupService(FCMHandleService.class).onMessageReceived(message(true));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // Exactly one notification, on the channel named by notification_channel_id, and that
        // channel must have been created.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        String channel = app.getString(R.string.notification_channel_id);
        assertEquals(channel, notification.getChannelId());
        assertNotNull(nm.getNotificationChannel(channel));
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price tonight", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.notify_foot, notification.getSmallIcon().getResId());

        // The PendingIntent's saved Intent shows what a tap opens: NotificationHandlerActivity
        // with the push's pushID and cupon.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(NotificationHandlerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("P1", open.getStringExtra("pushID"));
        assertEquals(COUPON, open.getStringExtra("cupon"));

        // Receipt is tracked as showpush, with the push id and the stored member id.
        JSONObject props = awaitEvent("showpush").getJSONObject("properties");
        assertEquals("P1", props.getString("pushid"));
        assertEquals("M7", props.getString("memberid"));
    }

    @Test
    public void aSecondPushKeepsTheFirstAndEachOpensItsOwnCoupon() {
        FCMHandleService service = Robolectric.setupService(FCMHandleService.class);
        service.onMessageReceived(message(true));
        service.onMessageReceived(message(true, "P2", COUPON + "6"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(2, posted.size());
        // The pairs are compared as a set, so the order of the posted list does not matter; each
        // notification must keep its own extras.
        Set<String> opened = new HashSet<>();
        for (Notification notification : posted) {
            Intent open = shadowOf(notification.contentIntent).getSavedIntent();
            opened.add(open.getStringExtra("pushID") + " " + open.getStringExtra("cupon"));
        }
        assertEquals(new HashSet<>(Arrays.asList("P1 " + COUPON, "P2 " + COUPON + "6")), opened);
    }

    @Test
    public void aMessageWithoutNotificationPayloadPostsNothing() {
        Robolectric.setupService(FCMHandleService.class).onMessageReceived(message(false));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void pushOpenedLoadsTheCouponRunsCommandsAndTracksTheClick() throws Exception {
        Intent intent = new Intent(app, NotificationHandlerActivity.class)
                .putExtra("pushID", "P1").putExtra("cupon", COUPON);
        NotificationHandlerActivity activity = Robolectric.buildActivity(NotificationHandlerActivity.class, intent)
                .setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // The coupon URL already has a query, so the device query follows &; regID is empty
        // because no token is stored.
        assertEquals(COUPON + "&regID=&osID=Android&vendorID=" + BaseActivity.VENDOR_ID,
                shadowOf(webView).getLastLoadedUrl());

        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
            }
        });
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, COUPON, "HD://Title:Coupon", result));
        assertEquals("Coupon", activity.getActionBar().getTitle().toString());

        JSONObject props = awaitEvent("clickpush").getJSONObject("properties");
        assertEquals("P1", props.getString("pushid"));
        assertEquals("M7", props.getString("memberid"));
    }

    @Test
    public void aPushTappedWhileAnotherIsShownStartsTheScreenAgainWithIt() {
        ActivityController<NotificationHandlerActivity> controller = Robolectric.buildActivity(
                NotificationHandlerActivity.class, new Intent(app, NotificationHandlerActivity.class)
                        .putExtra("pushID", "P1").putExtra("cupon", COUPON)).setup();
        NotificationHandlerActivity shown = controller.get();
        // P2 arrives while P1 is shown. After the looper runs, the shown activity holds the P2
        // intent and the controller holds a new instance, so the screen was recreated.
        controller.newIntent(new Intent(app, NotificationHandlerActivity.class)
                .putExtra("pushID", "P2").putExtra("cupon", COUPON + "6"));
        shadowOf(Looper.getMainLooper()).idle();
        // Android relaunches a recreated activity with the intent it was given last; Robolectric's
        // controller relaunches with its first one, so the check stops at the relaunch.
        assertEquals("P2", shown.getIntent().getStringExtra("pushID"));
        assertNotSame(shown, controller.get());
    }

    @Test
    public void pushWithoutCouponOpensThePromotionListAndBackReturnsToMain() {
        NotificationHandlerActivity activity = Robolectric.buildActivity(NotificationHandlerActivity.class,
                new Intent(app, NotificationHandlerActivity.class).putExtra("pushID", "P2")).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        // Without cupon, the promotion list is loaded with the device query after ?.
        assertEquals(BaseActivity.PROMOTION_URL + "?regID=&osID=Android&vendorID=" + BaseActivity.VENDOR_ID,
                shadowOf(webView).getLastLoadedUrl());

        // Back on this screen starts MainActivity and finishes the screen itself.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tokenRefreshRegistersTheDeviceAndLaterPagesSendTheToken() throws Exception {
        Robolectric.setupService(FCMHandleService.class).onNewToken("tok-1");
        // onNewToken sends tok-1 to the stub, and the token then appears in the preferences under
        // PROPERTY_REG_ID.
        assertEquals("tok-1", awaitRegistrationId());

        Map<String, String> form = StubServer.registrations().get(0);
        assertEquals("tok-1", form.get("regID"));
        assertEquals("Android", form.get("osID"));
        assertEquals(BaseActivity.VENDOR_ID, form.get("vendorID"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A MainActivity built afterwards sends the stored token as regID.
        assertTrue(shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl()
                .startsWith(BaseActivity.SERVER_URL + "?regID=tok-1&osID=Android"));
    }

    @Test
    public void aRefusedRegistrationIsRetried() throws Exception {
        // The stub refuses the first registration. The token still ends up stored, and the stub's
        // list holds one registration, carrying tok-2.
        StubServer.refuseRegistrations(1);
        Robolectric.setupService(FCMHandleService.class).onNewToken("tok-2");
        assertEquals("tok-2", awaitRegistrationId());
        assertEquals(1, StubServer.registrations().size());
        assertEquals("tok-2", StubServer.registrations().get(0).get("regID"));
    }
}
