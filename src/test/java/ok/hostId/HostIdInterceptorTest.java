/*
 * Exercises host fallback, token handling and reply checks through a real OkHttp call, and tests
 * PeekableInputStream directly. The test object itself is the interceptor's host and token store,
 * so mHost and mToken show what the interceptor saved. mTried, mSent and mMissing record the hosts
 * attempted, the requests the fake server answered and the host ids reported missing. Each test
 * sets these fields, calls get, then asserts on them. get clears the per-call records first.
 */
package ok.hostId;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * HostIdInterceptor built as ApiModule builds it, in an OkHttp chain whose last interceptor plays
 * the server: hosts in mDown do not resolve, the others answer mType/mBody.
 */
@RunWith(RobolectricTestRunner.class)
public class HostIdInterceptorTest implements HostIdContract.Hosts, HostIdContract.Tokens {
    private static final String PRIMARY = "primary.test", HOST_ID = "hostid.test", STORED = "stored.test";
    /**
     * JSON carries the charset, and replyOfAnotherTypeOrSignatureIsRefused shows that a reply
     * typed "application/json" without it is refused. SIGN is a prefix of every reply body used,
     * sent as the expected signature.
     */
    private static final String JSON = "application/json; charset=UTF-8", SIGN = "{\"co";
    private static final String CANT_CONNECT = "Can't connect to server.";

    /**
     * For hosts in this set the fake server throws UnknownHostException, the way a failed DNS
     * lookup would.
     */
    private final Set<String> mDown = new HashSet<>();
    /**
     * Holds every host the fake server was asked for, in order, including down ones; mSent holds
     * only the requests it answered.
     */
    private final List<String> mTried = new ArrayList<>();
    private final List<Request> mSent = new ArrayList<>();
    /**
     * Receives whatever the interceptor passes to issues(); only the all-hosts-down case expects
     * HOST_ID here.
     */
    private final List<String> mMissing = new ArrayList<>();
    /**
     * Null means no host stored; the empty token means none registered yet.
     */
    private String mHost = null;
    private String mToken = "";
    private String mType = JSON;
    /**
     * Default reply is a registration answer; the resolver's pattern pulls tok42 out of it.
     */
    private String mBody = "{\"code\":0,\"token\":\"tok42\",\"is_premium\":0}";

    /**
     * Interceptors run in the order added, so HostIdInterceptor sees each request before the fake
     * server and can retry it on other hosts.
     */
    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .addInterceptor(HostIdInterceptor.create(HostIdResolver.create(PRIMARY).reg("reg").devId("devid")
                    .token("token").pattern("(?<=\"token\":\")\\w+(?=\")").build())
                    .devId("dev1").hosts(this).tokens(this).issues(mMissing::add).hostIds(() -> HOST_ID).build())
            .addInterceptor(chain -> {
                final Request request = chain.request();
                // Recorded before the down check, so failed attempts show up in mTried too.
                mTried.add(request.url().host());
                if (mDown.contains(request.url().host())) {
                    throw new UnknownHostException(request.url().host());
                }
                mSent.add(request);
                // mType and mBody are read when each request arrives, so a test can change them
                // between calls.
                return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                        .body(ResponseBody.create(MediaType.parse(mType), mBody)).build();
            })
            .build();

    @Override
    public String getHost() {
        return mHost;
    }

    @Override
    public void saveHost(String host) {
        mHost = host;
    }

    @Override
    public String getToken(String devId) {
        return mToken;
    }

    @Override
    public void saveToken(String token) {
        mToken = token;
    }

    /** Sends GET https://PRIMARY/v3/android/method with the expected-content headers BackendApi sets. */
    private String get(String method, String type, String sign) throws IOException {
        // Cleared so the assertions after this call see only its attempts.
        mTried.clear();
        mSent.clear();
        final Request.Builder request = new Request.Builder().url("https://" + PRIMARY + "/v3/android/" + method);
        // A null type or sign leaves that header off.
        if (type != null) {
            request.header(HostIdResolver.HDR_EXP_TYPE, type);
        }
        if (sign != null) {
            request.header(HostIdResolver.HDR_EXP_SIGN, sign);
        }
        try (Response response = mClient.newCall(request.build()).execute()) {
            return response.body().string();
        }
    }

    private void assertFails(String message, String method) {
        try {
            get(method, JSON, SIGN);
            // fail throws AssertionError, which the IOException catch below does not swallow.
            fail("no IOException");
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    private Request sent() {
        // Requiring exactly one answered request also proves no retry happened.
        assertEquals(1, mSent.size());
        return mSent.get(0);
    }

    @Test
    public void withoutTokenOnlyRegistrationGoesOutAndItsTokenIsSentFromThenOn() throws Exception {
        assertFails("Token is missing. Cannot execute http-requests.", "subscribe");
        // With the empty token the call is refused before any host is tried.
        assertEquals(Collections.emptyList(), mTried);

        // Registration goes out without a token but with dev1 as devid; the reply's token and the
        // answering host are then saved.
        assertEquals(mBody, get("reg", JSON, SIGN));
        assertEquals("dev1", sent().url().queryParameter("devid"));
        assertNull(sent().url().queryParameter("token"));
        assertEquals("tok42", mToken);
        assertEquals(PRIMARY, mHost);

        // A stored token goes on every request, registration too, and is not taken again.
        mBody = "{\"code\":0,\"token\":\"other\"}";
        for (String method : new String[] {"subscribe", "reg"}) {
            get(method, JSON, SIGN);
            assertEquals("tok42", sent().url().queryParameter("token"));
            assertNull(sent().url().queryParameter("devid"));
        }
        // The "other" token in the later replies is not saved.
        assertEquals("tok42", mToken);
    }

    @Test
    public void registrationReplyWithoutTokenFails() {
        // An empty token gives no \w+ match, so the call fails and the stored token stays empty.
        mBody = "{\"code\":1,\"token\":\"\"}";
        assertFails(CANT_CONNECT, "reg");
        assertEquals("", mToken);
    }

    @Test
    public void storedHostIsUsedAndFailedHostsFallBackInOrder() throws Exception {
        mToken = "tok42";
        mHost = STORED;
        get("subscribe", JSON, SIGN);
        // A stored host that answers is tried first and alone.
        assertEquals(Arrays.asList(STORED), mTried);

        // stored host -> host id, which is stored from then on
        mDown.add(STORED);
        get("subscribe", JSON, SIGN);
        assertEquals(Arrays.asList(STORED, HOST_ID), mTried);
        assertEquals(HOST_ID, mHost);

        // host id -> primary
        mDown.add(HOST_ID);
        get("subscribe", JSON, SIGN);
        assertEquals(Arrays.asList(HOST_ID, PRIMARY), mTried);
        assertEquals(PRIMARY, mHost);

        // no host stored: primary -> host id
        mHost = null;
        mDown.clear();
        mDown.add(PRIMARY);
        get("subscribe", JSON, SIGN);
        assertEquals(Arrays.asList(PRIMARY, HOST_ID), mTried);
        assertEquals(HOST_ID, mHost);
        // Nothing is reported while some host answers.
        assertEquals(Collections.emptyList(), mMissing);

        // all down: stored host -> host id -> primary, and the missing host id is reported
        mHost = STORED;
        mDown.addAll(Arrays.asList(STORED, HOST_ID));
        assertFails(CANT_CONNECT, "subscribe");
        assertEquals(Arrays.asList(STORED, HOST_ID, PRIMARY), mTried);
        assertEquals(Arrays.asList(HOST_ID), mMissing);
    }

    @Test
    public void replyOfAnotherTypeOrSignatureIsRefused() throws Exception {
        mToken = "tok42";
        mBody = "{\"code\":0}";
        assertEquals(mBody, get("subscribe", JSON, SIGN));
        // The expected-content headers are removed before the request reaches the server.
        assertNull(sent().header(HostIdResolver.HDR_EXP_TYPE));
        assertNull(sent().header(HostIdResolver.HDR_EXP_SIGN));
        // The shorter "{\"" is also a prefix of the body, so it passes.
        assertEquals(mBody, get("subscribe", JSON, "{\""));

        mType = "application/json";
        assertFails(CANT_CONNECT, "subscribe");
        // With no host stored, the refused reply from PRIMARY moves the call on to HOST_ID, where
        // it is refused again and the call fails.
        assertEquals(Arrays.asList(PRIMARY, HOST_ID), mTried);

        mType = JSON;
        // The type matches, but the body no longer starts with SIGN.
        mBody = "<html>{\"code\":0}";
        assertFails(CANT_CONNECT, "subscribe");
        assertEquals(Arrays.asList(PRIMARY, HOST_ID), mTried);
    }

    @Test
    public void peekableStreamChecksTheSignatureAndReplaysIt() throws Exception {
        final byte[] data = {(byte) 0xC1, 'B', 'C', 'D', 'E', 'F'};
        // The int signature is checked against the first four bytes, 0xC1 'B' 'C' 'D'.
        final PeekableInputStream in = new PeekableInputStream(new ByteArrayInputStream(data), 0xC1424344);
        final byte[] buffer = new byte[8];
        // read() returns the byte unsigned, 193, not -63.
        assertEquals(0xC1, in.read());
        assertEquals(2, in.read(buffer, 0, 2));
        // The peeked bytes are replayed before the source; asking for 6 returns the 3 that are
        // left.
        assertEquals(3, in.read(buffer, 2, 6));
        assertEquals("BCDEF", new String(buffer, 0, 5, "US-ASCII"));
        assertEquals(-1, in.read(buffer, 0, 8));

        // A source that gives one byte a read still passes the check.
        final PeekableInputStream slow = new PeekableInputStream(new ByteArrayInputStream("ABCD".getBytes("US-ASCII")) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Each read yields at most one byte, so the constructor must loop to gather the
                // three-byte signature.
                return super.read(b, off, Math.min(len, 1));
            }
        }, "ABC".getBytes("US-ASCII"));
        assertEquals('A', slow.read());

        // "AB" is too short and "ABD" differs; the constructor rejects both before any read.
        for (String body : new String[] {"AB", "ABD"}) {
            try {
                new PeekableInputStream(new ByteArrayInputStream(body.getBytes("US-ASCII")), "ABC".getBytes("US-ASCII"));
                fail("no IOException for " + body);
            } catch (IOException e) {
                assertEquals("Unexpected Content Body", e.getMessage());
            }
        }
    }
}
