/*
 * Stand-in for the app's backend server: HTTPS on 127.0.0.1:443 serving the app's backend protocol
 * from its own state (accounts, premium state, push tokens, support requests).
 * One line on stdout for each request.
 *
 * Key material, kept beside it in stubs/test/resources/backend (made once, with these commands):
 *   cd stubs/test/resources/backend
 *   keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -startdate 2020/01/01 \
 *     -validity 36500 -dname "CN=127.0.0.1" -ext san=ip:127.0.0.1 -storetype PKCS12 \
 *     -keystore backend.p12 -storepass backend-pass -keypass backend-pass
 *   keytool -exportcert -rfc -alias backend -keystore backend.p12 -storepass backend-pass \
 *     -file /tmp/backend.crt
 * The app's trust store src/main/assets/keystore.bks holds that certificate (password: ApiModule's
 * KEYSTORE_PASS), with the BouncyCastle provider jar from
 * `mvn dependency:copy -Dartifact=org.bouncycastle:bcprov-jdk18on:1.78.1 -DoutputDirectory=/tmp/bc`
 * (run from /tmp):
 *   cd src/main/assets
 *   keytool -importcert -noprompt -alias backend -file /tmp/backend.crt -storetype BKS \
 *     -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider \
 *     -providerpath /tmp/bc/bcprov-jdk18on-1.78.1.jar -keystore keystore.bks \
 *     -storepass KEYSTORE_PASSWORD
 * The files of the config zip, in stubs/test/resources/backend/vpn, are a test CA (ca-cert.pem), a
 * client certificate and key signed by it (client_1.cert, client_1.key, made with openssl req and
 * openssl x509 -req) and an OpenVPN static key (ta.key, 256 random bytes in hex).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {
    public static final String HOST = "127.0.0.1";
    public static final int PORT = 443;

    private static final String TYPE_JSON = "application/json; charset=UTF-8";
    private static final String TYPE_ZIP = "application/zip";
    private static final String TYPE_TEXT = "text/plain; charset=UTF-8";

    private static final String KEY_STORE = "/backend/backend.p12";
    private static final String KEY_STORE_PASS = "backend-pass";
    private static final String VPN_FILES = "/backend/vpn/";
    private static final String[] VPN_FILE_NAMES = {"ca-cert.pem", "client_1.cert", "client_1.key", "ta.key"};
    private static final String VPN_CONFIG = "config-tls.ovpn";

    private static final String API = "/v3/";
    private static final String REPLY_NO_ACCOUNT = "{\"code\":1}";
    private static final String REPLY_OK = "{\"code\":0}";

    /** The server list, in the order of the reply; the app numbers the servers by it. */
    private static final Server[] SERVERS = {
            new Server("Luxembourg", "lu.vpn.example", 0, "LU"),
            new Server("United States", "us.vpn.example", 0, "US"),
            new Server("Netherlands", "nl.vpn.example", 0, "NL"),
            new Server("Singapore", "sg.vpn.example", 1, "SG"),
            new Server("Hong Kong", "hk.vpn.example", 1, "HK"),
    };

    /** A support request as the backend received it. */
    public static final class SupportRequest {
        public final String email;
        public final String message;

        SupportRequest(String email, String message) {
            this.email = email;
            this.message = message;
        }
    }

    private static final class Server {
        final String name;
        final String url;
        final int accessLevel;
        final String code;

        Server(String name, String url, int accessLevel, String code) {
            this.name = name;
            this.url = url;
            this.accessLevel = accessLevel;
            this.code = code;
        }
    }

    private static final class Account {
        final String token;
        volatile boolean premium;

        Account(String token) {
            this.token = token;
        }
    }

    private final Map<String, Account> mAccountsByToken = new ConcurrentHashMap<>();
    private final Map<String, Account> mAccountsByDevId = new ConcurrentHashMap<>();
    private final List<String> mPushTokens = new CopyOnWriteArrayList<>();
    private final List<String> mPurchaseTokens = new CopyOnWriteArrayList<>();
    private final List<SupportRequest> mSupportRequests = new CopyOnWriteArrayList<>();
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private volatile boolean mConfigFailing = false;
    private HttpsServer mServer;

    /** Binds 127.0.0.1:443 and serves until {@link #stop()}. */
    public synchronized void start() throws IOException {
        if (mServer != null) {
            return;
        }
        final HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(createSslContext()));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        mServer = server;
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** Push tokens received through reg-push, in order. */
    public List<String> getPushTokens() {
        return new ArrayList<>(mPushTokens);
    }

    /** Purchase tokens received through subscribe, in order. */
    public List<String> getPurchaseTokens() {
        return new ArrayList<>(mPurchaseTokens);
    }

    /** Support requests received, in order. */
    public List<SupportRequest> getSupportRequests() {
        return new ArrayList<>(mSupportRequests);
    }

    /** Path and query of every request received, in order. */
    public List<String> getRequests() {
        return new ArrayList<>(mRequests);
    }

    /** The tokens handed out so far. */
    public List<String> getTokens() {
        return new ArrayList<>(mAccountsByToken.keySet());
    }

    /** Whether the account of the token is premium; false for an unknown token. */
    public boolean isPremium(String token) {
        final Account account = mAccountsByToken.get(token);
        return account != null && account.premium;
    }

    /** While set, config_zip answers 500, as a failed keys download. */
    public void setConfigFailing(boolean failing) {
        mConfigFailing = failing;
    }

    private static SSLContext createSslContext() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream(KEY_STORE)) {
            if (in == null) {
                throw new IOException("Missing resource " + KEY_STORE);
            }
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEY_STORE_PASS.toCharArray());
            final KeyManagerFactory keyManagerFactory =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, KEY_STORE_PASS.toCharArray());
            // The first provider serves TLS: under Robolectric that is Conscrypt, with which the
            // JDK's own TLS classes fail to initialise.
            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
            // Initialises the provider's engine classes now, under the providers in force at start.
            sslContext.createSSLEngine();
            return sslContext;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getRawPath();
        final String query = exchange.getRequestURI().getRawQuery();
        mRequests.add(query == null ? path : path + "?" + query);

        Reply reply;
        try {
            final Map<String, String> params = parseQuery(query);
            if (!"GET".equals(exchange.getRequestMethod())) {
                reply = new Reply(405, TYPE_TEXT, "Method not allowed");
            } else if (!path.startsWith(API)) {
                reply = new Reply(404, TYPE_TEXT, "Not found");
            } else {
                reply = answer(path.substring(API.length()), params);
            }
        } catch (RuntimeException | IOException e) {
            reply = new Reply(500, TYPE_TEXT, String.valueOf(e));
        }

        System.out.println("backend: " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                + " -> " + reply.status + " " + reply.type + " (" + reply.body.length + " bytes)");
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply answer(String method, Map<String, String> params) throws IOException {
        final Account account = findAccount(method, params);
        if ("android/reg".equals(method)) {
            return account == null ? json(REPLY_NO_ACCOUNT) : json(regReply(account));
        } else if ("config_zip".equals(method)) {
            if (account == null) {
                return json(REPLY_NO_ACCOUNT);
            }
            if (mConfigFailing) {
                return new Reply(500, TYPE_TEXT, "Config failure");
            }
            final Server server = findServer(params.get("c"));
            return server == null ? new Reply(404, TYPE_TEXT, "Unknown country")
                    : new Reply(200, TYPE_ZIP, configZip(server));
        } else if ("android/subscribe".equals(method)) {
            final String info = params.get("info");
            if (account == null || isEmpty(info)) {
                return json(REPLY_NO_ACCOUNT);
            }
            mPurchaseTokens.add(info);
            account.premium = true;
            return json("{\"code\":0,\"is_premium\":1}");
        } else if ("android/reg-push".equals(method)) {
            final String pushToken = params.get("push_token");
            if (account == null || isEmpty(pushToken)) {
                return json(REPLY_NO_ACCOUNT);
            }
            mPushTokens.add(pushToken);
            return json(REPLY_OK);
        } else if ("android/support".equals(method)) {
            final String email = params.get("email");
            final String message = params.get("message");
            if (account == null || isEmpty(email) || isEmpty(message)) {
                return json(REPLY_NO_ACCOUNT);
            }
            mSupportRequests.add(new SupportRequest(email, message));
            return json(REPLY_OK);
        }
        return new Reply(404, TYPE_TEXT, "Not found");
    }

    /**
     * A known token gives its account. Without a token, registration with a devid gives that
     * device's account, made with a new token for a new device. Anything else has no account.
     */
    private Account findAccount(String method, Map<String, String> params) {
        final String token = params.get("token");
        if (token != null) {
            return mAccountsByToken.get(token);
        }
        final String devId = params.get("devid");
        if (!"android/reg".equals(method) || isEmpty(devId)) {
            return null;
        }
        synchronized (mAccountsByDevId) {
            Account account = mAccountsByDevId.get(devId);
            if (account == null) {
                account = new Account(UUID.randomUUID().toString().replace("-", ""));
                mAccountsByDevId.put(devId, account);
                mAccountsByToken.put(account.token, account);
            }
            return account;
        }
    }

    private static String regReply(Account account) {
        final StringBuilder json = new StringBuilder()
                .append("{\"code\":0,\"token\":\"").append(account.token)
                .append("\",\"is_premium\":").append(account.premium ? 1 : 0)
                .append(",\"servers\":[");
        for (int i = 0; i < SERVERS.length; i++) {
            final Server server = SERVERS[i];
            if (i > 0) {
                json.append(',');
            }
            json.append("{\"name\":\"").append(server.name)
                    .append("\",\"url\":\"").append(server.url)
                    .append("\",\"access_level\":").append(server.accessLevel)
                    .append(",\"code\":\"").append(server.code)
                    .append("\"}");
        }
        return json.append("]}").toString();
    }

    private static Server findServer(String code) {
        for (Server server : SERVERS) {
            if (server.code.equals(code)) {
                return server;
            }
        }
        return null;
    }

    private static byte[] configZip(Server server) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : VPN_FILE_NAMES) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(readResource(VPN_FILES + name));
                zip.closeEntry();
            }
            final String config = "client\n"
                    + "dev tun\n"
                    + "proto udp\n"
                    + "remote " + server.url + " 1194\n"
                    + "ca ca-cert.pem\n"
                    + "cert client_1.cert\n"
                    + "key client_1.key\n"
                    + "tls-auth ta.key 1\n";
            zip.putNextEntry(new ZipEntry(VPN_CONFIG));
            zip.write(config.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static byte[] readResource(String name) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("Missing resource " + name);
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
        if (query == null || query.isEmpty()) {
            return Collections.emptyMap();
        }
        final Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            final int eq = pair.indexOf('=');
            final String name = eq < 0 ? pair : pair.substring(0, eq);
            final String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static Reply json(String body) {
        return new Reply(200, TYPE_JSON, body);
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, String body) {
            this(status, type, body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }
}
