package tech.velreto.tpdirect.model;

import android.content.Context;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

import tech.velreto.tpdirect.dto.TPDResultDto;

/**
 * Connection steps shared by the request tasks.
 */
class ConnectionHelper {

    /**
     * Must run after the request method is set and before the connection is opened. A POST also
     * gets output enabled, since its body is written through getOutputStream; a GET is left
     * alone, because enabling output would turn it into a POST.
     */
    protected static void setupConnection(Context cxt, HttpsURLConnection urlConnection) throws NoSuchAlgorithmException, KeyManagementException {
        TPNetworkHelper.enableLegacyTls(cxt, urlConnection);

        if ("POST".equals(urlConnection.getRequestMethod())) {
            urlConnection.setDoOutput(true);
        }
    }

    /**
     * Connects and checks the server's certificate pins. A failure to get the pins comes back as
     * a failed result; a pin mismatch or a connection error is thrown as an SSLException.
     */
    protected static TPDResultDto checkConnection(Context cxt, HttpsURLConnection urlConnection) throws Exception {
        return TPNetworkHelper.verifyPinning(cxt, urlConnection);
    }
}
