/*
 * Tests Google Pay as the page uses it. The NativePayWithGoogle object in MainActivity's WebView
 * is called by reflection, the Google Pay result is passed to onActivityResult, and each outcome
 * is read back as the script the bridge evaluates in the WebView. setUp registers the app's
 * payment id and key with StubServer, which answers prime requests. It also sets the merchant's
 * networks and currency before any test runs. Readiness starts false, and each test switches it
 * through PaymentsClient.setReadyToPay.
 */
package com.sollario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentData;
import com.google.android.gms.wallet.PaymentsClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import stubserver.StubServer;
import tech.velreto.tpdirect.api.TPDConsumer;
import tech.velreto.tpdirect.api.TPDGooglePay;
import tech.velreto.tpdirect.api.TPDMerchant;
import tech.velreto.tpdirect.api.TPDSetup;
import tech.velreto.tpdirect.callback.TPDGooglePayListener;

/** Google Pay as the page drives it: the NativePayWithGoogle object, then MainActivity's activity result. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayTest {
    private MainActivity activity;
    private WebView webView;
    private Object page;
    /**
     * Request code the bridge uses for the Google Pay screen, read from its private field so that
     * results given to onActivityResult carry the code the bridge waits for.
     */
    private int requestCode;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Reset comes before addApp, so each test begins with only this app known and no prime
        // requests recorded; the count check in paidDataGivesThePageThePrimeAndAmount depends on
        // it.
        StubServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        TPDSetup.getInstance(app);
        StubServer.addApp(app.getResources().getInteger(R.integer.payment_app_id), app.getString(R.string.payment_app_key));
        PaymentsClient.setReadyToPay(false);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
        page = shadowOf(webView).getJavascriptInterface("NativePayWithGoogle");
        Field code = activity.tapPayBridge.getClass().getDeclaredField("paymentDataRequestCode");
        code.setAccessible(true);
        requestCode = code.getInt(activity.tapPayBridge);
        // Accepted networks VISA, MASTERCARD and JCB and currency TWD, passed as the JSON string a
        // page would send.
        call("setupGooglePayMerchant", "{\"supportedNetworks\":[\"VISA\",\"MASTERCARD\",\"JCB\"],\"currency\":\"TWD\"}");
    }

    /** Calls a method of the page object as the page's JavaScript does. */
    private void call(String name, String... args) throws Exception {
        // Every page method takes only strings, so the signature is args.length String parameters;
        // four strings find startPayWithGoogle(String, String, String, String).
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method method = page.getClass().getMethod(name, types);
        // WebView exposes only @JavascriptInterface methods to page scripts, so a method without
        // it could be invoked here yet be unreachable from the page.
        assertTrue(name, method.isAnnotationPresent(JavascriptInterface.class));
        method.setAccessible(true);
        method.invoke(page, (Object[]) args);
    }

    /** Waits (at most 10 s) for a script starting with prefix to be evaluated and returns the last script. */
    private String evaluated(String prefix) throws InterruptedException {
        // 200 rounds of 50 ms bound the wait to about 10 seconds; each round first runs the main
        // looper's queued work, so callbacks posted there run before the check.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix)) {
                return script;
            }
            Thread.sleep(50);
        }
        // On timeout the last script, or null, is returned instead of thrown, so the caller's
        // assertEquals shows what the page actually got.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private void startPayment() throws Exception {
        PaymentsClient.setReadyToPay(true);
        call("isPayWithGoogleAvailable", "onAvailable");
        assertEquals("onAvailable(true, \"\")", evaluated("onAvailable("));
        // Amount 150, then the names of the success, failure and cancel callbacks; 150 comes back
        // as onPaid's second argument.
        call("startPayWithGoogle", "150", "onPaid", "onFailed", "onCancelled");
    }

    private static Intent paid() throws Exception {
        // Google Pay API version 2 data of type PAYMENT_GATEWAY; its token is an ECv2 token
        // serialized to a string, and that token's signedMessage is itself a JSON string.
        JSONObject signed = new JSONObject().put("encryptedMessage", "ZW5jcnlwdGVk")
                .put("ephemeralPublicKey", "QkVQSw==").put("tag", "dGFn");
        JSONObject token = new JSONObject().put("protocolVersion", "ECv2").put("signature", "c2ln")
                .put("signedMessage", signed.toString());
        JSONObject data = new JSONObject().put("apiVersion", 2).put("paymentMethodData", new JSONObject()
                .put("type", "CARD").put("tokenizationData", new JSONObject()
                        .put("type", "PAYMENT_GATEWAY").put("token", token.toString())));
        Intent intent = new Intent();
        PaymentData.fromJson(data.toString()).putIntoIntent(intent);
        return intent;
    }

    @Test
    public void availabilityIsReportedToThePage() throws Exception {
        call("isPayWithGoogleAvailable", "onAvailable");
        assertEquals("onAvailable(false, \"\")", evaluated("onAvailable("));
        PaymentsClient.setReadyToPay(true);
        call("isPayWithGoogleAvailable", "onReady");
        assertEquals("onReady(true, \"\")", evaluated("onReady("));
    }

    @Test
    public void readinessWithoutMerchantNetworksIsReportedUnavailable() {
        final String[] answer = new String[1];
        // An empty merchant has no supported networks. answer is read with no looper run, so the
        // listener must be called before isGooglePayAvailable returns. The one-element array lets
        // the anonymous listener store the result.
        new TPDGooglePay(activity, new TPDMerchant(), new TPDConsumer()).isGooglePayAvailable(
                new TPDGooglePayListener() {
                    @Override
                    public void onReadyToPayChecked(boolean isReadyToPay, String message) {
                        answer[0] = String.valueOf(isReadyToPay);
                    }
                });
        assertEquals("false", answer[0]);
    }

    @Test
    public void paidDataGivesThePageThePrimeAndAmount() throws Exception {
        startPayment();
        activity.onActivityResult(requestCode, Activity.RESULT_OK, paid());
        String script = evaluated("onPaid(");
        // the stub's prime is hex
        assertTrue(script, script.matches("onPaid\\('[0-9a-f]+', 150\\)"));
        assertEquals(1, StubServer.primeRequests().size());
    }

    @Test
    public void cancelGivesThePageTheCancelCallback() throws Exception {
        startPayment();
        activity.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("onCancelled(999, 'User cancel Pay With Google')", evaluated("onCancelled("));
    }

    @Test
    public void errorsGiveThePageTheFailureCallback() throws Exception {
        startPayment();
        Intent error = new Intent();
        AutoResolveHelper.putStatusIntoIntent(error, new Status(CommonStatusCodes.INTERNAL_ERROR, "can't pay"));
        activity.onActivityResult(requestCode, AutoResolveHelper.RESULT_ERROR, error);
        assertEquals("onFailed(8, \"can't pay\")", evaluated("onFailed("));

        // OK with no payment data gives 88009. From here each prefix includes the code, because
        // the previous script already starts with onFailed( and would match at once.
        activity.onActivityResult(requestCode, Activity.RESULT_OK, new Intent());
        assertEquals("onFailed(88009, \"Can not obtain payment data.\")", evaluated("onFailed(88009"));

        Intent noToken = new Intent();
        PaymentData.fromJson("{\"apiVersion\":2,\"paymentMethodData\":{\"type\":\"CARD\"}}").putIntoIntent(noToken);
        activity.onActivityResult(requestCode, Activity.RESULT_OK, noToken);
        assertEquals("onFailed(-4, \"Unknown Error\")", evaluated("onFailed(-4"));

        // Reset drops the app registered in setUp, so the stub refuses this prime request with its
        // unknown-app status and message.
        StubServer.reset();
        activity.onActivityResult(requestCode, Activity.RESULT_OK, paid());
        assertEquals("onFailed(" + StubServer.STATUS_UNKNOWN_APP + ", \"Unknown app id or app key\")",
                evaluated("onFailed(" + StubServer.STATUS_UNKNOWN_APP));
    }
}
