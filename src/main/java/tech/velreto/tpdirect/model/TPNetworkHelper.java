/*
 * Checks that an HTTPS server's public key matches a stored allow-list of pins, and supplies a
 * device-info JSON body and, on old platforms, a socket factory allowing newer TLS versions.
 * verifyPinning reads the pin set from private SharedPreferences, fetching and storing it through
 * GetTapPayCertificateTask when absent. It then connects, has the platform validate the chain in
 * getTrustedServerChain, hashes each key and tests the hashes with containsAny. A cached set that
 * fails to match is refreshed once before failing; enableLegacyTls must run before verifyPinning
 * opens the connection.
 */
package tech.velreto.tpdirect.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.X509TrustManagerExtensions;
import android.os.Build;
import android.util.Base64;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

import tech.velreto.tpdirect.constant.TPDResponseStatus;
import tech.velreto.tpdirect.dto.TPDResultDto;
import tech.velreto.tpdirect.utils.SDKLog;

class TPNetworkHelper {

    /**
     * Returns true on the first cached pin found in the peer list; an empty cached set always
     * gives false.
     */
    private static Boolean containsAny(Set<String> cachedPkcs8Set, List<String> peerPkcs8List) {
        for (String cachedPkcs8 : cachedPkcs8Set) {
            if (peerPkcs8List.contains(cachedPkcs8)) {
                return true;
            }

        }
        return false;
    }

    /**
     * Validates the server-sent certificates against the system CA store and the URL's host with
     * the default trust manager, and returns the chain the platform built, which can differ from
     * the array sent. Failure is rethrown as SSLException; the connection must already be
     * connected.
     */
    private static List<X509Certificate> getTrustedServerChain(HttpsURLConnection urlConnection) throws Exception {
        // Host name taken from the connection URL.
        String hostName = urlConnection.getURL().getHost();

        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory
                .getDefaultAlgorithm());
        // Using null here initially means the built in key store to get
        // trusted CA certificates
        tmf.init((KeyStore) null);

        X509TrustManager x509Tm = null;
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                x509Tm = (X509TrustManager) tm;
                break;
            }
        }

        X509TrustManagerExtensions x509Tme = new X509TrustManagerExtensions(x509Tm);

        Certificate[]  serverCertArray = urlConnection.getServerCertificates();
        // Copied into an X509Certificate[] because the extensions API needs that type; a non-X.509
        // element makes the copy throw ArrayStoreException.
        X509Certificate[] serverX509CertArray = Arrays.copyOf(serverCertArray,
                serverCertArray.length,
                X509Certificate[].class);

        try {
            return  x509Tme.checkServerTrusted(serverX509CertArray, "RSA", hostName);
        } catch (CertificateException e){
            throw new SSLException(e);
        }
    }

    protected static JSONObject buildDeviceInfo() throws JSONException {
        JSONObject deviceInfo = new JSONObject();
        deviceInfo.put("devicetype", 2);
        deviceInfo.put("sdkversion", 26);
        deviceInfo.put("osversion", "Android " + Build.VERSION.RELEASE);
        deviceInfo.put("devicemodel", Build.MODEL);
        deviceInfo.put("geoloc", "UNKNOWN");
        return deviceInfo;
    }

    /**
     *  Before Lollipop, wraps the connection's socket factory so that TLSv1.1 and TLSv1.2 can be used.
     */
    protected static void enableLegacyTls(Context cxt, HttpsURLConnection urlConnection) throws NoSuchAlgorithmException, KeyManagementException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            SDKLog.d("TPNetworkHelper", "For supporting TLSv1.1 & 1.2 before Lollipop.");
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null arguments select the default key managers, trust managers and randomness before
            // the factory is wrapped.
            sc.init(null, null, null);
            urlConnection.setSSLSocketFactory(new TLSSocketFactory(sc.getSocketFactory()));
        }
    }


    protected static TPDResultDto verifyPinning(Context cxt, HttpsURLConnection urlConnection) throws Exception {
        // Below API 17 no check runs and success is returned; X509TrustManagerExtensions exists
        // only from that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return TPDResultDto.valueOf(TPDResponseStatus.SUCCESS);
        }
        // True only while the set came from the cache, allowing one refetch after a mismatch; a
        // just-fetched set is not fetched again.
        boolean checkTapPayCertificateForTheFirstTime = true;
        SharedPreferences prefs = cxt.getSharedPreferences("tech.velreto.tpdirect", Context.MODE_PRIVATE);
        Set<String> trustedCertificatePkcs8Set = prefs.getStringSet("TPD_TAPPAY_CERTIFICATES", null);

        if (trustedCertificatePkcs8Set == null) {
            GetTapPayCertificateTask.GetTapPayCertificateResult getTapPayCertificateResult = GetTapPayCertificateTask.getTapPayCertificate(cxt);

            if (!getTapPayCertificateResult.isSuccess()) {
                return new TPDResultDto(getTapPayCertificateResult.getStatus(), getTapPayCertificateResult.getMsg());
            }
            trustedCertificatePkcs8Set = getTapPayCertificateResult.getPkcs8Certificates();
            checkTapPayCertificateForTheFirstTime = false;
            prefs.edit().putStringSet("TPD_TAPPAY_CERTIFICATES", trustedCertificatePkcs8Set).apply();
        }

        // Collects every peer pin, one per line, for the failure message.
        String peerCertsPinningInfo = "";
        try
        {
            // *** Start to get Peer Certificates ***
            urlConnection.connect();

            List<String> peerPkcs8List = new ArrayList<>();
            // Each pin is unwrapped Base64 of SHA-256 over the key's encoded form; digest() resets
            // crypt, so one instance serves every certificate. A three-certificate chain yields
            // three pins, and a match on any one succeeds.
            MessageDigest crypt = MessageDigest.getInstance("SHA-256");
            for (X509Certificate cert: TPNetworkHelper.getTrustedServerChain(urlConnection)) {
                byte[] publicKey = cert.getPublicKey().getEncoded();
                crypt.update(publicKey, 0, publicKey.length);
                String peerCertPkcs8 = Base64.encodeToString(crypt.digest(), Base64.NO_WRAP);
                peerCertsPinningInfo += "    sha256/" + peerCertPkcs8 + "\n";
                peerPkcs8List.add(peerCertPkcs8);
            }

            if (containsAny(trustedCertificatePkcs8Set, peerPkcs8List)) {
                return TPDResultDto.valueOf(TPDResponseStatus.SUCCESS);
            }
            // A cached set missed, so the current set is fetched once, stored, and tested again
            // below.
            if (checkTapPayCertificateForTheFirstTime) {
                // after check failed with cached certificates, we have to get new Certificate and try again.
                // *** Start to get TapPay Pinned certificates ***
                GetTapPayCertificateTask.GetTapPayCertificateResult getTapPayCertificateResult = GetTapPayCertificateTask.getTapPayCertificate(cxt);

                if (!getTapPayCertificateResult.isSuccess()) {
                    return new TPDResultDto(getTapPayCertificateResult.getStatus(), getTapPayCertificateResult.getMsg());
                }
                trustedCertificatePkcs8Set = getTapPayCertificateResult.getPkcs8Certificates();

                prefs.edit().putStringSet("TPD_TAPPAY_CERTIFICATES", trustedCertificatePkcs8Set).apply();
            }
            if (containsAny(trustedCertificatePkcs8Set, peerPkcs8List)) {
                return TPDResultDto.valueOf(TPDResponseStatus.SUCCESS);
            }
        }
        catch (Exception e)
        {
            // Any exception thrown in the block is wrapped in SSLException; the pin mismatch below
            // is thrown outside the try so it keeps its own type.
            throw new SSLException(e);
        }
        throw new SSLPeerUnverifiedException("Certificate pinning failure\n  Peer certificate chain:\n" + peerCertsPinningInfo);
    }
}
