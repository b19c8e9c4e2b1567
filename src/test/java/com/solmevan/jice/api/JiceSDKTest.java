/*
 * Robolectric tests that drive the Jice analytics SDK against StubServer and check the events it
 * receives. Each test resets the server, clears both singletons so they are rebuilt from the new
 * application, and starts on an active Wi-Fi network. Events are sent off the main thread, so
 * awaitEvent polls StubServer.events() and idles the main looper between polls so that main-thread
 * work can run. The negative test cannot wait for an event that never comes, so it joins the SDK's
 * new threads and then checks with received.
 */
package com.solmevan.jice.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Looper;
import android.os.Parcel;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.solmevan.jice.analysis.StoreManager;
import com.sollario.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class JiceSDKTest {
    private Application app;

    @Before
    public void start() throws Exception {
        StubServer.start();
        // Reset so that events from earlier tests cannot satisfy received or awaitEvent in this
        // one.
        StubServer.reset();
        app = RuntimeEnvironment.getApplication();
        // The SDK and its store keep the first context of the process; each test has a new one.
        for (Class<?> singleton : new Class<?>[]{JiceSDK.class, StoreManager.class}) {
            Field instance = singleton.getDeclaredField("mInstance");
            instance.setAccessible(true);
            // The field is static, so the receiver argument is null; the next getInstance then
            // builds a new instance from this test's context.
            instance.set(null, null);
        }
        // Subtype 0 is ignored for Wi-Fi; the first test expects this default to appear as "wifi".
        network(ConnectivityManager.TYPE_WIFI, 0);
    }

    @Test
    public void trackedEventReachesTheServerWithPropertiesDeviceAndChannel() throws Exception {
        HashMap<String, Object> props = new HashMap<>();
        props.put("item", "A1");
        // Stored as an Integer, so the JSON carries a number and getInt reads back 120.
        props.put("price", 120);
        JiceSDK.getInstance(app, new JiceConfig()).trackEventName("purchase", props);

        JSONObject event = awaitEvent("purchase");
        assertEquals("A1", event.getJSONObject("properties").getString("item"));
        assertEquals(120, event.getJSONObject("properties").getInt("price"));
        JSONObject system = event.getJSONObject("system");
        assertEquals("android", system.getString("os"));
        assertEquals(Build.VERSION.RELEASE, system.getString("osv"));
        assertEquals("com.sollario", system.getString("package_name"));
        assertEquals("2.0", system.getString("appv"));
        assertEquals("wifi", system.getString("net"));
        // No referrer has arrived in this test, so the channel is the empty string.
        assertEquals("", event.getString("ch"));
    }

    @Test
    public void noNetworkOrA2gOneSendsNothing() throws Exception {
        // With no active network the device counts as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Joining the sender thread makes the later assertNull mean "never sent" rather than "not
        // sent yet".
        trackAndWaitForTheSender("offline");
        // EDGE is a 2G mobile subtype, the second case the SDK must not send on.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        trackAndWaitForTheSender("edge");
        assertNull(received("offline"));
        assertNull(received("edge"));
    }

    @Test
    public void installReferrerBecomesTheChannelOfTheFollowingEvents() throws Exception {
        // The referrer arrives URL-encoded: %3D, %26 and %20 decode to '=', '&' and ' ', which
        // gives the value expected below.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dnews%26utm_medium%3Dmail%20letter"));
        // The broadcast is delivered only when the main looper runs, so idling it stores the
        // channel before the event is tracked.
        shadowOf(Looper.getMainLooper()).idle();
        JiceSDK.getInstance(app, new JiceConfig()).trackEventName("open");

        assertEquals("utm_source=news&utm_medium=mail letter", awaitEvent("open").getString("ch"));
    }

    @Test
    public void anEmptyOrMalformedReferrerIsIgnored() {
        // Only the first call stores a channel; an empty value, a missing extra and the bad escape
        // "%zz" each leave "first" in place.
        new JiceGoogleReferrerReceiver().onReceive(app, new Intent().putExtra("referrer", "first"));
        new JiceGoogleReferrerReceiver().onReceive(app, new Intent().putExtra("referrer", ""));
        new JiceGoogleReferrerReceiver().onReceive(app, new Intent());
        new JiceGoogleReferrerReceiver().onReceive(app, new Intent().putExtra("referrer", "utm_source%zz"));
        assertEquals("first", StoreManager.getInstance(app).getChannelId());
    }

    @Test
    public void mainActivityStartSendsAppstart() throws Exception {
        // setup() runs the activity through create, start and resume, and that start is what sends
        // appstart.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("wifi", awaitEvent("appstart").getJSONObject("system").getString("net"));
    }

    @Test
    public void withPlayServicesTheStartUploadsTheAdvertisingId() throws Exception {
        // Play services and the Play Store as installed packages. The library accepts only the
        // Google certificate it carries itself (basement's internal list), so they get that one.
        Object[] trusted = (Object[]) accessible(Class.forName("com.google.android.gms.common.zzm").getDeclaredField("zza")).get(null);
        // The bytes of the first entry become the signature given to both packages below.
        Method bytes = Class.forName("com.google.android.gms.common.zzj").getDeclaredMethod("zzf");
        Signature google = new Signature((byte[]) accessible(bytes).invoke(trusted[0]));
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // Reporting the library's own required version lets its availability check accept the
            // installed package.
            info.versionCode = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[]{google};
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        // The advertising-id service: 1 getId, 2 isLimitAdTrackingEnabled.
        Binder service = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                reply.writeNoException();
                if (code == 1) {
                    reply.writeString("38400000-8cf0-11bd-b23e-10b96e40000d");
                } else {
                    // Code 2 gets 0, that is false: ad tracking is not limited, so the id is
                    // uploaded.
                    reply.writeInt(0);
                }
                return true;
            }
        };
        // A bindService call with this action and package is answered with the binder above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms"),
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), service);

        Robolectric.buildActivity(MainActivity.class).setup();
        JSONObject props = awaitEvent("uploadADID").getJSONObject("properties");
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", props.getString("ADID"));
        // No member id was set, so it goes up as the empty string.
        assertEquals("", props.getString("memberid"));
    }

    private void network(int type, int subtype) {
        // Connected and available, with the given type and subtype, so that the SDK's network
        // check sees it.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype,
                true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /**
     * Returns the same member so that reflection calls can be chained in one expression.
     */
    private static <T extends AccessibleObject> T accessible(T member) {
        member.setAccessible(true);
        return member;
    }

    /** Tracks an event and waits until the SDK's sender thread for it has ended. */
    private void trackAndWaitForTheSender(String name) throws InterruptedException {
        // Snapshot of live threads taken before tracking, so that only threads started by this
        // call are joined.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        JiceSDK.getInstance(app, new JiceConfig()).trackEventName(name);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // New threads with default names ("Thread-" and a number) are taken as the sender;
            // each is given up to 10 s.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(10000);
            }
        }
    }

    /** The first event of that name the server received, or null. */
    private static JSONObject received(String name) {
        // Scans in the order the server holds them, so the first matching event wins.
        for (JSONObject event : StubServer.events()) {
            if (name.equals(event.optString("eventname"))) {
                return event;
            }
        }
        return null;
    }

    /** The first event of that name the server received, waiting up to 10 s. */
    private static JSONObject awaitEvent(String name) throws Exception {
        // 200 rounds of 50 ms each cap the wait at 10 s.
        for (int i = 0; i < 200; i++) {
            JSONObject event = received(name);
            if (event != null) {
                return event;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The message lists everything received, to show what came instead.
        throw new AssertionError(name + " did not reach the server; received " + StubServer.events());
    }
}
