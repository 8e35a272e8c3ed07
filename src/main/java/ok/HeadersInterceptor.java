package ok;

import java.io.IOException;

import ok.hostId.HostIdResolver;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Network interceptor: the last to see a request before it goes on the wire. The expected-content
 * headers only steer the checks in {@link HostIdResolver}, so they are not sent to the server.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class HeadersInterceptor implements Interceptor {

  @Override
  public final Response intercept(Chain chain) throws IOException {
    final Request request = chain.request().newBuilder()
        .removeHeader(HostIdResolver.HDR_EXP_TYPE)
        .removeHeader(HostIdResolver.HDR_EXP_SIGN)
        .build();
    return chain.proceed(request);
  }
}
