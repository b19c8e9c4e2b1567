/*
 * Fetches a set of PKCS#8 certificate strings from a certificate server with one blocking HTTPS
 * GET, picking the production or sandbox host from the configured server type. The response body
 * is read into a string and handed to the nested result type, which parses the JSON and carries a
 * status, a message and, only on success, the certificate set. Failures are returned as result
 * objects rather than thrown, so callers check isSuccess before reading the certificates. The call
 * does network I/O on the calling thread, so it must not run on the Android main thread.
 */
package tech.velreto.tpdirect.model;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import tech.velreto.tpdirect.api.TPDServerType;
import tech.velreto.tpdirect.api.TPDSetup;
import tech.velreto.tpdirect.constant.TPDResponseStatus;

/**
 * 取得TapPay 憑證
 */
public class GetTapPayCertificateTask {

    /**
     * Milliseconds allowed to open the connection; static, so every call uses the same value.
     */
    private static int connectTimeout = 2000;

    /**
     * Milliseconds allowed to wait for data after connecting.
     */
    private static int readTimeout = 3000;

    /**
     * 向憑證伺服器取得TapPay憑證
     *
     * @param context 不可為null，否則回傳UNKNOWN_ERROR
     */
    public static GetTapPayCertificateResult getTapPayCertificate(Context context) {

        try {

            /* 檢查參數 */
            if (context == null) {
                return GetTapPayCertificateResult.createFailure(TPDResponseStatus.UNKNOWN_ERROR.getStatus(), TPDResponseStatus.UNKNOWN_ERROR.getMsg());
            }

            // Called with the context before the static server type is read below; its return
            // value is not used.
            TPDSetup.getInstance(context);

            // Set url
            String url;
            // Any server type other than Production selects the sandbox host; a null server type
            // throws here and becomes the local-exception failure.
            if (TPDSetup.getServerType().equals(TPDServerType.Production)) {
                url = "https://prod-crt.tappaysdk.com/certificate-server/certificate/get";
            } else {
                url = "https://sandbox-crt.tappaysdk.com/certificate-server/certificate/get";
            }
            URL certificateUrl = new URL(url);

            HttpsURLConnection connection = (HttpsURLConnection) certificateUrl.openConnection();

            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);

            connection.setRequestMethod("GET");

            connection.setDoInput(true);

            // Applied after the timeouts and method are set; HttpPostTask uses the same helper for
            // its connections.
            ConnectionHelper.setupConnection(context, connection);

            // Reading the code sends the request and waits for the status line.
            int responseCode = connection.getResponseCode();

            StringBuilder tempResult = new StringBuilder("");

            // For codes of 400 and above, getInputStream throws, so those responses end in the
            // catch below as a local exception.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "utf-8"));
            String strReader;

            while ((strReader = reader.readLine()) != null) {
                tempResult.append(strReader);
            }
            reader.close();

            // Only a non-200 code whose body could still be read reaches this check, and its
            // number goes into the message.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return GetTapPayCertificateResult.createFailure(TPDResponseStatus.CERTIFICATE_POST_SERVER_FAILED.getStatus(), TPDResponseStatus.CERTIFICATE_POST_SERVER_FAILED.getMsg(String.valueOf(responseCode)));
            }

            return GetTapPayCertificateResult.parseResponse(tempResult.toString());

        } catch (Exception e) {
            // Covers a bad URL, timeouts, I/O errors and runtime errors above, embedding the
            // exception's message.
            return GetTapPayCertificateResult.createFailure(TPDResponseStatus.CERTIFICATE_POST_SERVER_LOCAL_EXCEPTION.getStatus(), TPDResponseStatus.CERTIFICATE_POST_SERVER_LOCAL_EXCEPTION.getMsg(e.getMessage()));
        }

    }

    /**
     * 取得TapPay憑證的結果
     */
    public static class GetTapPayCertificateResult {

        private Integer status;

        private String msg;

        /**
         * Null in every failure; set only through createSuccess.
         */
        private Set<String> pkcs8Certificates;

        private GetTapPayCertificateResult(Integer status, String msg, Set<String> pkcs8Certificates) {
            this.status = status;
            this.msg = msg;
            this.pkcs8Certificates = pkcs8Certificates;
        }

        private static GetTapPayCertificateResult createSuccess(Set<String> pkcs8Certificates) {
            return new GetTapPayCertificateResult(TPDResponseStatus.SUCCESS.getStatus(), TPDResponseStatus.SUCCESS.getMsg(), pkcs8Certificates);
        }

        private static GetTapPayCertificateResult createFailure(Integer status, String msg) {
            return new GetTapPayCertificateResult(status, msg, null);
        }

        /**
         * Expects a JSON object with an integer status, a string msg and, when status is 0,
         * certificate.pkcs8 as an array of strings. A missing key, a wrong type or malformed JSON
         * ends in the catch and gives the same wrong-content failure as a nonzero status.
         */
        private static GetTapPayCertificateResult parseResponse(String tempResult) {
            try {

                JSONObject jsObjRes = new JSONObject(tempResult);
                Integer status = jsObjRes.getInt("status");
                /* msg 欄位必須存在 */
                jsObjRes.getString("msg");

                // The server's own status and msg are discarded; every nonzero value maps to one
                // local status.
                if (status != 0) {
                    return GetTapPayCertificateResult.createFailure(TPDResponseStatus.CERTIFICATE_POST_SERVER_GET_WRONG_CONTENT.getStatus(), TPDResponseStatus.CERTIFICATE_POST_SERVER_GET_WRONG_CONTENT.getMsg());
                }

                JSONObject certificateJO = jsObjRes.getJSONObject("certificate");
                JSONArray pkcs8JA = certificateJO.getJSONArray("pkcs8");

                // A set drops duplicates: ["A","A","B"] gives two entries, and an empty array
                // still gives a success with an empty set.
                Set<String> pkcs8StringSet = new HashSet<>();

                for (int i = 0; i < pkcs8JA.length(); i++) {
                    pkcs8StringSet.add(pkcs8JA.getString(i));
                }

                return GetTapPayCertificateResult.createSuccess(pkcs8StringSet);
            } catch (Exception e) {
                return GetTapPayCertificateResult.createFailure(TPDResponseStatus.CERTIFICATE_POST_SERVER_GET_WRONG_CONTENT.getStatus(), TPDResponseStatus.CERTIFICATE_POST_SERVER_GET_WRONG_CONTENT.getMsg());
            }

        }

        public String getMsg() {
            return msg;
        }

        public Set<String> getPkcs8Certificates() {
            return pkcs8Certificates;
        }

        public Integer getStatus() {
            return status;
        }

        /**
         * True only for status 0, the same value parseResponse treats as the server's success
         * code.
         */
        public Boolean isSuccess() {
            return status == 0;
        }
    }

}
