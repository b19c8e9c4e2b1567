// Stands in for the servers the app talks to and that can't be had here: the register service,
// the analytics server, the payment API and its certificate server.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * An HTTPS-intercepting proxy on 127.0.0.1 that answers every https URL of this JVM itself.
 * start() points the JVM's https proxy at it and makes the JVM trust its own CA; a
 * "CONNECT host:443" is answered with 200, TLS is ended on that socket with a certificate for that
 * host signed by the CA (made with the JDK's keytool into target/stub-tls, kept between runs), and
 * the one HTTP/1.1 request on it is served by its path:
 * <ul>
 * <li>POST .../*.asmx/... - register service: records the url-decoded form, answers XML;</li>
 * <li>POST /event - analytics server: ungzips and records the event JSON;</li>
 * <li>POST .../directpay/getprimeforapp, .../direct-pay/ccv/get-prime, .../google-pay/get-prime -
 * payment API: a prime and card info derived from what the request carries;</li>
 * <li>GET .../certificate-server/certificate/get - certificate server: the pin of the CA.</li>
 * </ul>
 * State is per class loader (a Robolectric sandbox has its own).
 */
public final class StubServer {

    private static final String PASSWORD = "changeit";
    private static final File DIR = new File("target/stub-tls").getAbsoluteFile();
    private static final String PATH_CARD_PRIME = "/directpay/getprimeforapp";
    private static final String PATH_CCV_PRIME = "/direct-pay/ccv/get-prime";
    private static final String PATH_GOOGLE_PAY_PRIME = "/google-pay/get-prime";
    private static final String PATH_CERTIFICATE = "/certificate-server/certificate/get";
    private static final String PATH_EVENT = "/event";

    /** Payment API statuses of this server for requests it refuses. */
    public static final int STATUS_INVALID_ARGUMENT = 2;
    public static final int STATUS_UNKNOWN_APP = 3;

    private static ServerSocket serverSocket;
    private static ExecutorService workers;
    private static X509Certificate caCertificate;
    private static PrivateKey hostKey;
    private static final Map<String, SSLContext> hostContexts = new HashMap<>();

    private static final List<Map<String, String>> registrations = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private static final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
    private static final List<JSONObject> primeRequests = Collections.synchronizedList(new ArrayList<JSONObject>());
    private static final Map<String, String> apps = Collections.synchronizedMap(new HashMap<String, String>());
    private static volatile int refusedRegistrations;
    private static volatile boolean wrongPin;
    private static Answer brokenAnswer;
    private static String brokenPath;

    private StubServer() {
    }

    /**
     * Starts the server once and points this JVM at it: https.proxyHost/https.proxyPort,
     * javax.net.ssl.trustStore/trustStorePassword (the CA alone) and a default HttpsURLConnection
     * socket factory that trusts the CA, so it works even when TLS was used before.
     */
    public static synchronized void start() {
        if (serverSocket != null) {
            return;
        }
        try {
            File trustStore = createKeys();
            System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            SSLContext client = SSLContext.getInstance("TLS");
            client.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

            serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            workers = Executors.newFixedThreadPool(8, runnable -> {
                Thread thread = new Thread(runnable, "StubServer-worker");
                thread.setDaemon(true);
                return thread;
            });
            Thread acceptor = new Thread(StubServer::accept, "StubServer");
            acceptor.setDaemon(true);
            acceptor.start();
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(serverSocket.getLocalPort()));
        } catch (Exception e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    /** Forgets everything recorded and every setting: no apps, no refusals, the right pin. */
    public static void reset() {
        registrations.clear();
        events.clear();
        primeRequests.clear();
        apps.clear();
        refusedRegistrations = 0;
        wrongPin = false;
        breakNext(null, 0, null);
    }

    /** Forms the register service accepted, in order, field names to url-decoded values. */
    public static List<Map<String, String>> registrations() {
        return new ArrayList<>(registrations);
    }

    /** Events the analytics server received, in order. */
    public static List<JSONObject> events() {
        return new ArrayList<>(events);
    }

    /** Bodies of every get-prime request, accepted or not, in order. */
    public static List<JSONObject> primeRequests() {
        return new ArrayList<>(primeRequests);
    }

    /** The register service answers the next n posts with 503 and records none of them. */
    public static void refuseRegistrations(int n) {
        refusedRegistrations = n;
    }

    /** The certificate server serves a pin that no certificate of this server has. */
    public static void serveWrongPin(boolean wrong) {
        wrongPin = wrong;
    }

    /**
     * The next request whose path ends with pathEnd gets this HTTP code and body (e.g. a 500, or
     * a 200 that is not JSON) instead of the service's answer; a null pathEnd cancels it.
     */
    public static synchronized void breakNext(String pathEnd, int code, String body) {
        brokenPath = pathEnd;
        brokenAnswer = pathEnd == null ? null : new Answer(code, code == 200 ? "OK" : "Error", "text/plain", body);
    }

    /** Lets the payment API know an app; requests carrying another app id or key are refused. */
    public static void addApp(int appId, String appKey) {
        apps.put(String.valueOf(appId), appKey);
    }

    /** Base64 of the SHA-256 of the CA's encoded public key, the pin the certificate server serves. */
    public static String pin() {
        return Base64.getEncoder().encodeToString(sha256(caCertificate.getPublicKey().getEncoded()));
    }

    private static void accept() {
        while (true) {
            try {
                final Socket socket = serverSocket.accept();
                workers.execute(() -> serve(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void serve(Socket socket) {
        try {
            socket.setSoTimeout(30000);
            InputStream in = socket.getInputStream();
            String[] connect = readLine(in).split(" ");
            readHeaders(in);
            if (connect.length < 2 || !connect[0].equals("CONNECT")) {
                socket.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            String host = connect[1].substring(0, connect[1].lastIndexOf(':'));
            socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            socket.getOutputStream().flush();

            SSLSocket tls = (SSLSocket) contextFor(host).getSocketFactory().createSocket(socket, host, socket.getPort(), true);
            tls.setUseClientMode(false);
            InputStream tlsIn = new BufferedInputStream(tls.getInputStream());
            String[] request = readLine(tlsIn).split(" ");
            Map<String, String> headers = readHeaders(tlsIn);
            byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
            for (int read = 0, n; read < body.length; read += n) {
                if ((n = tlsIn.read(body, read, body.length - read)) < 0) {
                    throw new IOException("body ended early");
                }
            }
            if ("gzip".equalsIgnoreCase(headers.get("content-encoding"))) {
                body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            String path = request[1].contains("?") ? request[1].substring(0, request[1].indexOf('?')) : request[1];
            Answer answer = answer(request[0], path, headers, new String(body, StandardCharsets.UTF_8));
            byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
            OutputStream out = tls.getOutputStream();
            out.write(("HTTP/1.1 " + answer.code + " " + answer.reason + "\r\nContent-Type: " + answer.type
                    + "; charset=utf-8\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(bytes);
            out.flush();
            tls.close();
        } catch (Exception e) {
            // the client went away or spoke no HTTP: nothing to answer
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private static Answer answer(String method, String path, Map<String, String> headers, String body) throws JSONException {
        synchronized (StubServer.class) {
            if (brokenPath != null && path.endsWith(brokenPath)) {
                brokenPath = null;
                return brokenAnswer;
            }
        }
        if (method.equals("POST") && path.contains(".asmx/")) {
            return register(body);
        }
        if (method.equals("POST") && path.equals(PATH_EVENT)) {
            try {
                events.add(new JSONObject(body));
                return new Answer(200, "OK", "application/json", "{\"status\":0}");
            } catch (JSONException e) {
                return new Answer(400, "Bad Request", "text/plain", "event is not JSON");
            }
        }
        if (method.equals("POST") && (path.endsWith(PATH_CARD_PRIME) || path.endsWith(PATH_CCV_PRIME) || path.endsWith(PATH_GOOGLE_PAY_PRIME))) {
            return new Answer(200, "OK", "application/json", prime(path, headers, body).toString());
        }
        if (method.equals("GET") && path.endsWith(PATH_CERTIFICATE)) {
            String pin = wrongPin ? Base64.getEncoder().encodeToString(sha256(("wrong" + pin()).getBytes(StandardCharsets.UTF_8))) : pin();
            JSONObject certificate = new JSONObject().put("pkcs8", new JSONArray().put(pin));
            return new Answer(200, "OK", "application/json", new JSONObject().put("status", 0).put("msg", "Success").put("certificate", certificate).toString());
        }
        return new Answer(404, "Not Found", "text/plain", "no such service: " + method + " " + path);
    }

    /** Like an .asmx HTTP POST method: a missing parameter is a 500, else the form is kept. */
    private static Answer register(String body) {
        if (refusedRegistrations > 0) {
            refusedRegistrations--;
            return new Answer(503, "Service Unavailable", "text/plain", "Service Unavailable");
        }
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            try {
                form.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            } catch (IOException | IllegalArgumentException e) {
                return new Answer(400, "Bad Request", "text/plain", "Bad form: " + pair);
            }
        }
        for (String parameter : new String[]{"osID", "regID", "vendorID"}) {
            if (!form.containsKey(parameter)) {
                return new Answer(500, "Internal Server Error", "text/plain", "Missing parameter: " + parameter + ".");
            }
        }
        registrations.add(form);
        return new Answer(200, "OK", "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<boolean xmlns=\"http://tempuri.org/\">true</boolean>");
    }

    private static JSONObject prime(String path, Map<String, String> headers, String body) throws JSONException {
        JSONObject request;
        try {
            request = new JSONObject(body);
        } catch (JSONException e) {
            return refusal(STATUS_INVALID_ARGUMENT, "Invalid arguments : body is not JSON");
        }
        primeRequests.add(request);

        String appId = request.optString("app_id", request.optString("appid"));
        String appKey = request.optString("app_key", request.optString("appkey"));
        if (appKey.isEmpty() && headers.containsKey("x-api-key")) {
            appKey = headers.get("x-api-key");
        }
        if ((!appId.isEmpty() || !appKey.isEmpty()) && !appKey.equals(apps.get(appId))) {
            return refusal(STATUS_UNKNOWN_APP, "Unknown app id or app key");
        }

        JSONObject response = new JSONObject().put("status", 0).put("msg", "Success");
        if (path.endsWith(PATH_CARD_PRIME)) {
            String number = request.optString("cardnumber");
            String dueDate = request.optString("cardduedate");
            String ccv = request.optString("cardccv");
            if (!isLuhn(number)) {
                return refusal(STATUS_INVALID_ARGUMENT, "Invalid arguments : cardnumber");
            }
            Matcher due = Pattern.compile("20(\\d{2})(0?[1-9]|1[0-2])").matcher(dueDate);
            if (!due.matches() || YearMonth.of(2000 + Integer.parseInt(due.group(1)), Integer.parseInt(due.group(2))).isBefore(YearMonth.now())) {
                return refusal(STATUS_INVALID_ARGUMENT, "Invalid arguments : cardduedate");
            }
            if (!ccv.isEmpty() && !ccv.matches("\\d{3,4}")) {
                return refusal(STATUS_INVALID_ARGUMENT, "Invalid arguments : cardccv");
            }
            response.put("card_identifier", hex(sha256(("identifier|" + number).getBytes(StandardCharsets.UTF_8))).substring(0, 32));
            response.put("card", new JSONObject().put("prime", hex(sha256(("card|" + number + "|" + dueDate + "|" + ccv).getBytes(StandardCharsets.UTF_8)))));
            response.put("cardinfo", new JSONObject().put("bin_code", number.substring(0, 6)).put("last_four", number.substring(number.length() - 4)));
        } else if (path.endsWith(PATH_CCV_PRIME)) {
            String ccv = request.optString("ccv");
            if (!ccv.matches("\\d{3,4}")) {
                return refusal(STATUS_INVALID_ARGUMENT, "Invalid arguments : ccv");
            }
            response.put("prime", hex(sha256(("ccv|" + ccv).getBytes(StandardCharsets.UTF_8))));
        } else {
            // the token's parts may come at the top level, in pay_token_data, or inside the
            // token's own JSON strings (signedMessage): looked up wherever they are
            String signature = find(request, "signature");
            String encryptedMessage = find(request, "encryptedMessage");
            if (signature.isEmpty() || encryptedMessage.isEmpty()) {
                return refusal(STATUS_INVALID_ARGUMENT, "Invalid arguments : pay_token_data");
            }
            String token = find(request, "protocolVersion") + "|" + signature + "|" + find(request, "ephemeralPublicKey")
                    + "|" + encryptedMessage + "|" + find(request, "tag");
            response.put("prime", hex(sha256(("googlepay|" + token).getBytes(StandardCharsets.UTF_8))));
            // the card stays inside the encrypted message, which this server cannot open
            response.put("card_info", new JSONObject());
        }
        return response;
    }

    private static JSONObject refusal(int status, String msg) throws JSONException {
        return new JSONObject().put("status", status).put("msg", msg);
    }

    /** The value of key, a string or number, in node or anything nested in it, JSON strings included. */
    private static String find(Object node, String key) {
        if (node instanceof String) {
            try {
                node = new JSONObject((String) node);
            } catch (JSONException e) {
                return "";
            }
        }
        if (!(node instanceof JSONObject)) {
            return "";
        }
        JSONObject object = (JSONObject) node;
        Object value = object.opt(key);
        if (value instanceof String || value instanceof Number) {
            return value.toString();
        }
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String found = find(object.opt(keys.next()), key);
            if (!found.isEmpty()) {
                return found;
            }
        }
        return "";
    }

    private static boolean isLuhn(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /**
     * The CA, one key for every host certificate and its signing request (made once, kept in DIR)
     * and a trust store holding the CA alone.
     */
    private static File createKeys() throws Exception {
        File trustStore = new File(DIR, "trust.p12");
        if (!trustStore.exists()) {
            // host certificates of an earlier CA go too
            DIR.mkdirs();
            for (File file : DIR.listFiles()) {
                file.delete();
            }
            keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=Stub Server CA", "-ext", "bc:c", "-keystore", "ca.p12");
            keytool("-genkeypair", "-alias", "host", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=Stub Server", "-keystore", "host.p12");
            keytool("-certreq", "-alias", "host", "-keystore", "host.p12", "-file", "host.csr");
        }
        caCertificate = (X509Certificate) load(new File(DIR, "ca.p12")).getCertificate("ca");
        hostKey = (PrivateKey) load(new File(DIR, "host.p12")).getKey("host", PASSWORD.toCharArray());
        if (!trustStore.exists()) {
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("stub-ca", caCertificate);
            File temp = new File(DIR, "trust.p12.tmp");
            try (OutputStream out = new FileOutputStream(temp)) {
                trust.store(out, PASSWORD.toCharArray());
            }
            temp.renameTo(trustStore);
        }
        return trustStore;
    }

    /**
     * A server context whose certificate names host (subject alternative name) and is signed by
     * the CA; one keytool run the first time a host is seen, then kept in DIR.
     */
    private static SSLContext contextFor(String host) throws Exception {
        synchronized (hostContexts) {
            SSLContext context = hostContexts.get(host);
            if (context != null) {
                return context;
            }
            String name = host.replaceAll("[^A-Za-z0-9.-]", "_") + ".crt";
            File certificate = new File(DIR, name);
            if (!certificate.exists()) {
                keytool("-gencert", "-alias", "ca", "-keystore", "ca.p12", "-infile", "host.csr", "-outfile", name + ".tmp",
                        "-validity", "825", "-ext", "SAN=dns:" + host, "-ext", "EKU=serverAuth");
                new File(DIR, name + ".tmp").renameTo(certificate);
            }
            Certificate leaf;
            try (InputStream in = new FileInputStream(certificate)) {
                leaf = CertificateFactory.getInstance("X.509").generateCertificate(in);
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(null, null);
            keys.setKeyEntry("host", hostKey, PASSWORD.toCharArray(), new Certificate[]{leaf, caCertificate});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keys, PASSWORD.toCharArray());
            context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            hostContexts.put(host, context);
            return context;
        }
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        Collections.addAll(command, args);
        Collections.addAll(command, "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        Process process = new ProcessBuilder(command).directory(DIR).redirectErrorStream(true).start();
        String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed: " + output);
        }
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String line; !(line = readLine(in)).isEmpty(); ) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static final class Answer {
        final int code;
        final String reason;
        final String type;
        final String body;

        Answer(int code, String reason, String type, String body) {
            this.code = code;
            this.reason = reason;
            this.type = type;
            this.body = body;
        }
    }
}
