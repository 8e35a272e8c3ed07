package network;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;

import java.util.Map;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Builds the provider URIs and call options for network requests on the caller's side. Its
 * counterpart in the provider is {@link NetworkStorage}.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class NetworkRepository {

  /**
   * Key of the Bundle, inside the call options, that holds one string per request header.
   */
  static final String KEY_HEADERS = "network.headers";

  @Keep
  @KeepPublicProtectedClassMembers
  public static final class Builder {
    String path = null;

    final String authority;

    private Builder(String authority) {
      if (authority == null) {
        throw new NullPointerException("authority == null");
      }
      this.authority = authority;
    }

    /**
     * @return a new {@link NetworkRepository}
     */
    public final NetworkRepository build() {
      return new NetworkRepository(this);
    }

    /**
     * Sets the first path segment of every URI, by which the provider tells a network request.
     *
     * @param path path segment
     */
    public final Builder path(String path) {
      if (path == null) {
        throw new NullPointerException("path == null");
      }
      this.path = path;
      return this;
    }
  }

  private final String authority;
  private final String path;

  private NetworkRepository(Builder builder) {
    this.authority = builder.authority;
    this.path = builder.path;
  }

  /**
   * @param authority authority of the data provider
   * @return a new builder
   */
  public static Builder create(String authority) {
    return new Builder(authority);
  }

  /**
   * @return a new builder of content://authority/path, to which the caller appends the request's
   * own segments and query
   */
  public final Uri.Builder newUri() {
    final Uri.Builder builder = new Uri.Builder()
        .scheme(ContentResolver.SCHEME_CONTENT)
        .authority(authority);
    if (path != null) {
      builder.appendPath(path);
    }
    return builder;
  }

  /**
   * Puts the request headers into the call options, where {@link NetworkStorage} reads them.
   *
   * @param opts    options of the provider call
   * @param headers header names and values
   */
  public final void newHeaders(Bundle opts, Map<String, String> headers) {
    final Bundle bundle = new Bundle();
    for (Map.Entry<String, String> header : headers.entrySet()) {
      bundle.putString(header.getKey(), header.getValue());
    }
    opts.putBundle(KEY_HEADERS, bundle);
  }
}
