/*
 * Builds NetworkStorage over an OkHttpClient whose interceptor records each request and answers it
 * with a set status and the body "body", without calling proceed. A content Uri built by
 * NetworkRepository is expected to become an https URL under api.test/v3 with its query kept and
 * encoded. Headers placed in the options Bundle go onto the GET request, and the body comes back
 * through an AssetFileDescriptor. A 404 status makes request throw an IOException instead.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Okio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The provider's network Uri as BackendApi builds it, sent by NetworkStorage to a chain that plays the server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStorageTest {
    @Test
    public void requestMapsTheUriToTheUrlAndFailsOnAFailedStatus() throws Exception {
        final List<Request> sent = new ArrayList<>();
        // A one-element array lets the interceptor lambda see the status changed later in the
        // test.
        final int[] code = {200};
        // An application interceptor that returns its own Response never reaches the network.
        final OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            sent.add(chain.request());
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(code[0])
                    .message("M").body(ResponseBody.create(MediaType.parse("application/zip"), "body")).build();
        }).build();
        final NetworkStorage storage = NetworkStorage.create(client).scheme("https").host("api.test").path("v3").build();
        final NetworkRepository repository = NetworkRepository.create("auth").path("network").build();
        // The space and "&" in c test encoding: "a b&c" must appear in the URL as a%20b%26c.
        final Uri uri = repository.newUri().appendPath("android").appendPath("reg")
                .appendQueryParameter("c", "a b&c").appendQueryParameter("d", "1").build();
        final Bundle opts = new Bundle();
        // newHeaders puts the header map into opts, which request then reads.
        repository.newHeaders(opts, Collections.singletonMap("Expected-Content-Type", "application/zip"));

        final AssetFileDescriptor descriptor = storage.request(uri, "*/*", opts, new CancellationSignal());
        assertEquals("body", Okio.buffer(Okio.source(descriptor.createInputStream())).readUtf8());
        descriptor.close();
        // Neither the repository's authority nor its "network" path appears in the URL;
        // android/reg follows the storage's v3 path.
        assertEquals("https://api.test/v3/android/reg?c=a%20b%26c&d=1", sent.get(0).url().toString());
        assertEquals("GET", sent.get(0).method());
        assertEquals("application/zip", sent.get(0).header("Expected-Content-Type"));

        code[0] = 404;
        try {
            // Null options and a null cancellation signal are accepted; the call fails only
            // because of the status.
            storage.request(uri, "*/*", null, null);
            fail("no IOException");
        } catch (IOException e) {
            // The message is built from the status code and the response message "M".
            assertEquals("HTTP 404 M", e.getMessage());
        }
    }
}
