/*
 * Sends JSON to HTTP or HTTPS endpoints with HttpURLConnection and reads back status codes or
 * response bodies, adding to each request the WebView default user agent found when the object is
 * built. The constructor looks up that agent on the main thread, posting the lookup when called
 * from elsewhere, so requests made soon afterwards may run while mUserAgent is still null and then
 * go without the header. performRequest gzips its body and reports only whether the status is 200.
 * performPost and performGet return the body bytes, un-gzipping them when the server says so, and
 * performGet also follows one 301 or 302 hop. isNetWorkEnabled is a separate check that callers
 * can make before sending.
 */
package com.solmevan.jice.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.solmevan.jice.conf.HttpConfig;
import com.solmevan.jice.device.DeviceInfoUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpURLRequest {
    private static final String LOGTAG = "JiceSDK.HttpURLRequest";

    /**
     * Both values are milliseconds, so 30000 gives 30 seconds to connect and 30 seconds for each
     * blocking read.
     */
    private static final int CONNECT_TIMEOUT = 30000;
    private static final int READ_TIMEOUT = 30000;
    private static final int HttpStatus_SC_OK = 200;
    private static final int HttpStatus_SC_MOVED_PERMANENTLY = 301;
    private static final int HttpStatus_SC_MOVED_TEMPORARILY = 302;
    /**
     * Private and set nowhere else in this class, so it stays true: performRequest compresses its
     * body and performGet's redirect request carries a Content-Encoding header.
     */
    private static boolean useGzip = true;

    /**
     * Set only by getWebKitUserAgent; it stays null if that lookup throws or has not yet run, and
     * each request method then leaves User-Agent to the platform default.
     */
    private String mUserAgent = null;

    /**
     * WebView and WebSettings are used on the main thread, so a call from another thread posts the
     * lookup and returns before mUserAgent is set.
     */
    public HttpURLRequest(final Context context) {
        if(Thread.currentThread() != Looper.getMainLooper().getThread()){
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    getWebKitUserAgent(context);
                }
            });
        }else{
            getWebKitUserAgent(context);
        }
    }

    private void getWebKitUserAgent(Context context){
        try {
            // Below API 19 the agent string is read from a newly built WebView's settings; from
            // API 19 the static default is used and no WebView is created.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                mUserAgent = new WebView(context).getSettings().getUserAgentString();
            } else {
                mUserAgent = WebSettings.getDefaultUserAgent(context);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only for a connected active network whose type from DeviceInfoUtil is non-empty
     * and not "2g"; a null NetworkInfo, an empty type, "2g" or any exception gives false.
     */
    public boolean isNetWorkEnabled(Context context) {
        try {
            ConnectivityManager connManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connManager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                String netType = DeviceInfoUtil.getCurrentNetType(context);
                if (!TextUtils.isEmpty(netType) && !netType.equals("2g")) {
                    return true;
                }
            }
        } catch (Exception e) {
            LOG.e("JiceSDK", "post data failed:natework is not available.");
        }
        return false;
    }

    /**
     * Posts requestJson as UTF-8 JSON and returns true only on HTTP 200. Every error is caught and
     * yields false, so callers cannot tell a network failure from a rejected request.
     */
    public boolean performRequest(String url, String requestJson, SSLSocketFactory sslSocketFactory) {

        // Starts false, so an exception anywhere before the status is read leaves the result
        // false.
        boolean isSuccess = false;
        HttpURLConnection conn = null;
        OutputStream outStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The custom socket factory applies only to https connections; for a plain http URL it
            // is ignored.
            if (sslSocketFactory != null && conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
            }
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("AcceptEncoding", "gzip, deflate");
            if (!TextUtils.isEmpty(mUserAgent))
                conn.setRequestProperty("User-Agent", mUserAgent);
            if (useGzip)
                conn.setRequestProperty("Content-Encoding", "gzip");//设置POST数据压缩
            // Getting the output stream opens the connection, so every request property must
            // already be set by this point.
            outStream = conn.getOutputStream();
            if (useGzip) {
                // The whole body is compressed in memory by eGzip before anything is written.
                outStream.write(eGzip(requestJson.getBytes("UTF-8")));
                outStream.flush();
            } else {
                bufferedOutputStream = new BufferedOutputStream(outStream);
                bufferedOutputStream.write(requestJson.getBytes("UTF-8"));
                bufferedOutputStream.flush();
            }
            // This sends the request and waits for the status line; the response body is never
            // read in this method.
            int responseCode = conn.getResponseCode();
            // Only an exact 200 counts, so 201 or 204 still return false.
            isSuccess = (responseCode == HttpStatus_SC_OK);
        } catch (Throwable th) {
            LOG.e("JiceSDK", "post data failed:network error");
        } finally {
            // The buffered wrapper is closed before the raw stream it wraps, and disconnect comes
            // last.
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                }
            }
            if (conn != null)
                conn.disconnect();
        }
        return isSuccess;
    }

    /**
     * Posts the JSON uncompressed and returns the response body, decoded if gzipped, when the
     * status is 200; any other status or any Throwable gives null, and nothing is logged.
     */
    public byte[] performPost(String url, String requestJson, SSLSocketFactory sslSocketFactory){
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        OutputStream outStream = null;
        byte[] result = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (sslSocketFactory != null && conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn)
                        .setSSLSocketFactory(sslSocketFactory);
            }
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            if (!TextUtils.isEmpty(mUserAgent))
                conn.setRequestProperty("User-Agent", mUserAgent);
            outStream = conn.getOutputStream();
            bufferedOutputStream = new BufferedOutputStream(outStream);
            bufferedOutputStream.write(requestJson.getBytes("UTF-8"));
            bufferedOutputStream.flush();
            if (conn.getResponseCode() == HttpStatus_SC_OK) {
                // A Content-Encoding of "gzip" is wrapped in GZIPInputStream so the caller gets
                // plain bytes; a null header or "deflate" passes the raw stream through.
                String encoding = conn.getContentEncoding();
                if(!TextUtils.isEmpty(encoding) && encoding.contains("gzip"))
                    inputStream = new GZIPInputStream(conn.getInputStream());
                else
                    inputStream = conn.getInputStream();
                result = writeToArr(inputStream);
            }
        } catch (Throwable th) {
        }finally {

            if(bufferedOutputStream != null){
                try{ bufferedOutputStream.close();}catch(IOException e){}
            }
            if(outStream != null){
                try{ outStream.close();}catch(IOException e){}
            }
            if(inputStream != null){
                try{ inputStream.close();}catch(IOException e){}
            }
            if(conn != null)
                conn.disconnect();
        }
        return result;
    }

    /**
     * Compresses the whole array into a new gzip byte array, or returns null if compression
     * throws.
     */
    private static byte[] eGzip(byte []src){
        byte []b = null;
        ByteArrayOutputStream bos = null;
        GZIPOutputStream gzip = null;
        try {
            bos = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(bos);
            gzip.write(src);
            gzip.finish();
            gzip.close();
            // The buffer is copied after close, so the gzip trailer has been written into it.
            b = bos.toByteArray();
        } catch (Exception e) {

        }finally {
            // After a normal run this second close has no effect; it matters when write or finish
            // threw first.
            if(gzip != null){
                try{ gzip.close();}catch(IOException e){}
            }
        }
        return b;
    }

    /**
     * Reads to end of stream in 8192-byte chunks and returns every byte read; a null stream gives
     * null, and an IOException goes to the caller. The stream is not closed here, as callers close
     * it in their finally blocks.
     */
    private static byte[] writeToArr(InputStream in) throws IOException {
        if(in == null)    return null;
        ByteArrayOutputStream array = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer, 0, buffer.length)) != -1) {
            array.write(buffer, 0, count);
        }
        array.flush();
        return array.toByteArray();
    }

    /**
     * Although it declares IOException, every Throwable is caught inside, so any failure returns
     * null instead of throwing.
     */
    public byte[] performGet(String url, SSLSocketFactory sslSocketFactory) throws IOException {
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        byte[] result = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (sslSocketFactory != null && conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
            }
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("AcceptEncoding", "gzip,deflate");
            if (!TextUtils.isEmpty(mUserAgent))
                conn.setRequestProperty("User-Agent", mUserAgent);
            int responseCode = conn.getResponseCode();
            // Only one hop is followed: if the redirect target answers 301 or 302 again, the code
            // is not 200 and null is returned. A missing Location header makes new URL throw,
            // which also ends in null.
            if ((responseCode == HttpStatus_SC_MOVED_PERMANENTLY) || (responseCode == HttpStatus_SC_MOVED_TEMPORARILY)) {
                String redirectURLString = conn.getHeaderField("Location");
                URL redirectURL = new URL(redirectURLString);
                // The new connection carries none of the earlier settings, so the factory,
                // timeouts and headers are all applied again below.
                conn = (HttpURLConnection) redirectURL.openConnection();
                if (sslSocketFactory != null && conn instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
                }
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("AcceptEncoding", "gzip,deflate");
                if (!TextUtils.isEmpty(mUserAgent))
                    conn.setRequestProperty("User-Agent", mUserAgent);
                if (useGzip)
                    conn.setRequestProperty("Content-Encoding", "gzip");
                responseCode = conn.getResponseCode();
            }
            // A response is decoded the same way as in performPost, and only a 200 yields a body.
            if (responseCode == HttpStatus_SC_OK) {
                String encoding = conn.getContentEncoding();
                if(!TextUtils.isEmpty(encoding) && encoding.contains("gzip"))
                    inputStream = new GZIPInputStream(conn.getInputStream());
                else
                    inputStream = conn.getInputStream();
                result = writeToArr(inputStream);
            }
        } catch (Throwable th) {
        } finally {
            if(inputStream != null){
                try{ inputStream.close();}catch(IOException e){}
            }
            if(conn != null)
                conn.disconnect();
        }
        return result;
    }


}
