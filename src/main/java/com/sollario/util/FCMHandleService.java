/*
 * Shows a system notification for each incoming push that carries a notification payload, and
 * registers the device's push token with the app's server. A push goes from onMessageReceived into
 * sendNotification, which builds a tap intent for NotificationHandlerActivity carrying the push's
 * "pushID" and "cupon" data, posts the notification and records a "showpush" analytics event. A
 * new token goes from onNewToken through a background task to sendRegistrationIdToBackend, which
 * posts a form to the server with up to three tries. The token is then saved in the shared
 * preferences named by BaseActivity's constants.
 */
package com.sollario.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sollario.BaseActivity;
import com.sollario.Debug;
import com.sollario.R;
import com.solmevan.jice.api.JiceConfig;
import com.solmevan.jice.api.JiceSDK;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class FCMHandleService extends FirebaseMessagingService {
    /**
     * Total tries for one registration, counting the first; the loop sleeps only between tries, so
     * at most two sleeps happen.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Base wait before the first retry; a random 0 to 999 ms is added once, and the wait doubles
     * after each retry.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000; //two seconds

    public FCMHandleService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        try {
            // Only pushes with a notification payload get a notification; data-only messages fall
            // through and are dropped. Any exception while building or posting the notification is
            // printed and swallowed, so the service callback never throws.
            if (message.getNotification() != null) {
                // Use the getters to extract information from a notification payload.
                String title = message.getNotification().getTitle();
                String body = message.getNotification().getBody();
                Map<String, String> data = message.getData();
                sendNotification(title, body, data);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param message FCM message body received.
     */
    private void sendNotification(String title, String message, Map<String, String> data) {
        // Stays empty when the push has no "pushID", and that empty value is what the tracker
        // records.
        String pushID="";
        // Each push has its own notification and pending intent, so an earlier one keeps its extras.
        int notificationId = new Random().nextInt();
        Intent intent = new Intent(this, NotificationHandlerActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a tap while NotificationHandlerActivity is already on top
        // goes to its onNewIntent instead of stacking a new copy; NEW_TASK lets the activity start
        // from the service's non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PROMOTION", true);
        if(data.containsKey("pushID")) {
            pushID = data.get("pushID");
            intent.putExtra("pushID", pushID);
        }
        // The "cupon" value is a URL that NotificationHandlerActivity loads in its web view, with
        // registration parameters appended.
        if(data.containsKey("cupon")) {
            String url = data.get("cupon");
            intent.putExtra("cupon", url);
        }
        // Using the notification id as request code keeps each push's PendingIntent separate;
        // ONE_SHOT lets it fire once, and IMMUTABLE stops its extras from being filled in by
        // whoever sends it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel id must match the channel created below, or Android 8 and later will not
        // show the notification.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getResources().getString(R.string.notification_channel_id))
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);
        // Both branches set the same small icon; only Lollipop and later also get the accent
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setColor(ContextCompat.getColor(getApplicationContext(), R.color.action_bar_color));
            notificationBuilder.setSmallIcon(R.drawable.notify_foot);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.notify_foot);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before notify on Android 8 and later; creating an existing
        // channel again with the same values has no effect, so doing it on every push is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(getString(R.string.notification_channel_id),
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        notificationManager.notify(notificationId, notificationBuilder.build());
        //========================= tracker
        // 建立JiceConfig
        JiceConfig jiceConfig = new JiceConfig();
        // 取得個體化唯一既定的JiceSDK
        JiceSDK jiceAPI = JiceSDK.getInstance(getApplicationContext(), jiceConfig);
        // Sends the same two keys, pushid and memberid, as the "clickpush" event that
        // NotificationHandlerActivity records when the notification is opened.
        HashMap<String, Object> props = new HashMap<String, Object>();
        props.put("pushid", pushID);
        props.put("memberid", getMemberID());
        jiceAPI.trackEventName("showpush", props);
    }
    /**
     * Reads the member id saved under BaseActivity.PROPERTY_MEMBER_ID; because the default is "",
     * the result is an empty string when none is stored and is never null.
     */
    protected String getMemberID() {
        android.content.SharedPreferences prefs = getSharedPreferences(BaseActivity.PREFERENCE_NAME, Context.MODE_PRIVATE);
        String memberId = prefs.getString(BaseActivity.PROPERTY_MEMBER_ID, "");
        if (memberId.isEmpty()) {
            return "";
        }
        return memberId;
    }

    /**
     * Called when the FCM registration token is created or refreshed.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Debug.info("Refreshed token: " + token);

        // Send the token to the app server so it can push messages to this instance.
        sendRegistrationToServer(token);
    }
    /**
     * Sends the token to the backend asynchronously and stores it in the
     * application's shared preferences.
     */
    private void sendRegistrationToServer(final String token) {
        // Network I/O cannot run on the main thread, so the post and its retries run in
        // doInBackground; onPostExecute then runs on the main thread with the resulting message.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // The message is only logged in onPostExecute; it keeps this success text
                    // unless the server rejects the token or an exception replaces it.
                    msg = "Device registered, registration ID = " + token;

                    // Send the registration ID to the server over HTTP.
                    if (!sendRegistrationIdToBackend(token)) {
                        msg = "Error: the server did not accept registration ID = " + token;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    msg = "Error: " + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // The token is saved whether or not the server accepted it, because the message is
                // not checked here.
                storeRegistrationId(getApplicationContext(), token);
                Debug.info("onPostExecut: " + msg);
            }
        }.execute(null, null, null);

    }
    /**
     * Send device registration id to server
     *
     * @param registrationId the FCM token
     * @return true if the server accepted the registration
     */
    private boolean sendRegistrationIdToBackend(String registrationId) {
        Debug.info("registering device (regId = "
                + registrationId + ")");
        Map<String, String> params = new HashMap<String, String>();
        // Fixed form fields: the user name and IMEI are sent empty, and the location is sent as
        // 0,0.
        params.put("osID", "Android");
        params.put("regID", registrationId);
        params.put("vendorID", BaseActivity.VENDOR_ID);
        params.put("userName", "");//optional
        params.put("userImei", "");//imei
        // location is not sent
        params.put("latitude", "0");
        params.put("longitude", "0");
        // Worked timeline with a random part of 500: backoff is 2500; try 1 fails, sleep 2500,
        // backoff becomes 5000; try 2 fails, sleep 5000, backoff becomes 10000; try 3 fails and
        // the loop breaks before sleeping, so the method returns false.
        long backoff = BACKOFF_MILLI_SECONDS + new Random().nextInt(1000);
        // As the server might be down, we will retry it a couple
        // times.
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            Debug.log("Attempt #" + i + " to register");
            try {
                // Returning here means post saw status 200. An IllegalArgumentException for a bad
                // URL is not caught by this loop and escapes to doInBackground's handler.
                post(BaseActivity.SERVER_REGISTER_URL, params);
                return true;
            } catch (IOException e) {
                // Retry on any error.
                e.printStackTrace();
                // We did not succeed after 3 attempts
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Debug.log("Sleeping for " + backoff
                            + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e1) {
                    // Interrupted - exit.
                    e1.printStackTrace();
                    // Restores the interrupt flag that catching InterruptedException clears, so
                    // code further up the thread can still see it.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        return false;
    }

    /**
     * Posts the parameters as a form body to the given endpoint.
     *
     * @param endpoint target url
     * @param params form fields
     * @throws IOException if the request fails or the server does not answer 200
     */
    private static void post(String endpoint, Map<String, String> params)
            throws IOException {
        URL url;
        try {
            url = new URL(endpoint);
        } catch (MalformedURLException e) {
            // Rethrown unchecked so the retry loop, which catches only IOException, does not retry
            // a URL that can never parse.
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        // Joins the entries as key=value pairs separated by '&', with no separator after the last;
        // values are appended as given, and the field order follows HashMap iteration.
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet()
                .iterator();
        // constructs the POST body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=')
                    .append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // Declares the exact body length up front so the body streams without buffering;
            // writing a different number of bytes would fail.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // post the request
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // handle the response
            int status = conn.getResponseCode();

            // getResponseCode above blocks until the status line arrives; any status other than
            // 200 becomes an IOException, which the caller's loop treats like a network error and
            // retries.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Post failed with error code " + status);
            } else if (status == HttpURLConnection.HTTP_OK){
                // The response body is read only to log it; its content does not affect the
                // result.
                InputStream inputStream = conn.getInputStream();
                Debug.log("GCM From Server response=" + dealResponseResult(inputStream));
            }
        } finally {
            // Runs both on success and when an IOException is thrown, so the connection is
            // released either way.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Reads the whole stream into a string.
     *
     * @param inputStream response stream
     * @return the stream content
     */
    private static String dealResponseResult(InputStream inputStream) {
        // Reads in 1024-byte chunks until read returns -1. An IOException partway through is
        // printed, and the bytes read so far are still returned, decoded with the platform default
        // charset.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int len = 0;
        try {
            while ((len = inputStream.read(data)) != -1) {
                byteArrayOutputStream.write(data, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new String(byteArrayOutputStream.toByteArray());
    }

    /**
     * Saved under BaseActivity.PROPERTY_REG_ID; commit writes synchronously on the calling thread,
     * which here is the main thread through onPostExecute.
     */
    protected void storeRegistrationId(Context context, String regId) {
        final android.content.SharedPreferences prefs = getSharedPreferences(BaseActivity.PREFERENCE_NAME, Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        editor.putString(BaseActivity.PROPERTY_REG_ID, regId);
        editor.commit();
    }
}
