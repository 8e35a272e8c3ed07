package network;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Serves the provider's network URIs over HTTP. The URIs are those built by
 * {@link NetworkRepository}.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class NetworkStorage {

  @Keep
  @KeepPublicProtectedClassMembers
  public static final class Builder {
    String scheme = null;
    String host = null;
    String path = null;

    final OkHttpClient client;

    private Builder(OkHttpClient client) {
      if (client == null) {
        throw new NullPointerException("client == null");
      }
      this.client = client;
    }

    /**
     * @return a new {@link NetworkStorage}
     */
    public final NetworkStorage build() {
      return new NetworkStorage(this);
    }

    /**
     * @param scheme scheme of the request URLs, for example https
     */
    public final Builder scheme(String scheme) {
      if (scheme == null) {
        throw new NullPointerException("scheme == null");
      }
      this.scheme = scheme;
      return this;
    }

    /**
     * @param host host of the request URLs
     */
    public final Builder host(String host) {
      if (host == null) {
        throw new NullPointerException("host == null");
      }
      this.host = host;
      return this;
    }

    /**
     * @param path path that every request URL starts with
     */
    public final Builder path(String path) {
      if (path == null) {
        throw new NullPointerException("path == null");
      }
      this.path = path;
      return this;
    }
  }

  private final OkHttpClient client;
  private final String scheme;
  private final String host;
  private final String path;

  private NetworkStorage(Builder builder) {
    this.client = builder.client;
    this.scheme = builder.scheme;
    this.host = builder.host;
    this.path = builder.path;
  }

  /**
   * @param client client that sends the requests
   * @return a new builder
   */
  public static Builder create(OkHttpClient client) {
    return new Builder(client);
  }

  /**
   * Sends a GET for content://authority/first/segments?query to scheme://host/path/segments?query.
   * The first segment only routes the URI to the network and is dropped. The headers are those that
   * {@link NetworkRepository#newHeaders} put into opts. The whole body is read before this returns,
   * into a temporary file (in java.io.tmpdir, which Android sets to the app's cache directory) that
   * is unlinked at once, so the descriptor stays readable until closed.
   *
   * @param uri            provider URI
   * @param mimeTypeFilter the provider call's type filter; not used
   * @param opts           options of the provider call, or null
   * @param signal         cancels the HTTP call when it fires, or null
   * @return a descriptor that reads the response body
   * @throws IOException when the call fails or its status is not a success
   */
  public final AssetFileDescriptor request(Uri uri, String mimeTypeFilter, Bundle opts,
      CancellationSignal signal) throws IOException {
    final HttpUrl.Builder url = new HttpUrl.Builder()
        .scheme(scheme)
        .host(host);
    if (path != null) {
      url.addPathSegments(path);
    }
    final List<String> segments = uri.getPathSegments();
    for (int i = 1; i < segments.size(); i++) {
      url.addPathSegment(segments.get(i));
    }
    url.encodedQuery(uri.getEncodedQuery());

    final Request.Builder request = new Request.Builder()
        .url(url.build())
        .get();
    final Bundle headers = opts != null ? opts.getBundle(NetworkRepository.KEY_HEADERS) : null;
    if (headers != null) {
      for (String name : headers.keySet()) {
        final String value = headers.getString(name);
        if (value != null) {
          request.header(name, value);
        }
      }
    }

    final Call call = client.newCall(request.build());
    if (signal != null) {
      // A signal that has already fired cancels the call here, so execute fails at once.
      signal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
        @Override
        public void onCancel() {
          call.cancel();
        }
      });
    }
    try (Response response = call.execute()) {
      if (!response.isSuccessful()) {
        throw new IOException("HTTP " + response.code() + " " + response.message());
      }
      final File file = File.createTempFile("network", null);
      try {
        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
          sink.writeAll(response.body().source());
        }
        final ParcelFileDescriptor descriptor =
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(descriptor, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
      } finally {
        file.delete();
      }
    } finally {
      if (signal != null) {
        signal.setOnCancelListener(null);
      }
    }
  }
}
