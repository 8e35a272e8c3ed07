/*
 * Holds the default host, query parameter names, registration segment and compiled token regex set
 * through Builder, plus the static helpers HostIdInterceptor uses to send a request and choose a
 * fallback host. executeChecked strips two expectation headers before sending and returns null
 * instead of throwing on a timeout, unknown host or failed type or signature check. resolve and
 * resolveWithFallback treat that null as the signal to try another host, with at most two distinct
 * hosts tried per fallback.
 */
package ok.hostId;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

import ok.hostId.HostIdContract.HostIds;
import ok.hostId.HostIdContract.Hosts;
import ok.hostId.HostIdContract.Issues;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Okio;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Определяет хосты и параметры запросов, используемые интерцептором.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class HostIdResolver {

  /**
   * Both headers are read and removed by executeChecked before sending: the first names the
   * content type the response must have, the second the bytes its body must start with.
   */
  public static final String HDR_EXP_TYPE = "Expected-Content-Type";
  public static final String HDR_EXP_SIGN = "Expected-Content-Sign";

  @Keep
  @KeepPublicProtectedClassMembers
  public static final class Builder {
    String reg = "reg";
    String devId = "devId";
    String token = "token";
    /**
     * The lookarounds limit the match to the word characters of the token value, so group()
     * returns that value alone.
     */
    String tokenPattern = "(?<=\"token\":\")\\w+(?=\")";

    final String host;

    private Builder(String host) {
      if (host == null) {
        throw new NullPointerException("host == null");
      }
      this.host = host;
    }

    /**
     * @return новый экземпляр {@link HostIdResolver}
     */
    public final HostIdResolver build() {
      return new HostIdResolver(this);
    }

    /**
     * Имя заглавного параметра для идентификатора устройства. По умолчанию - devId
     *
     * @param devId заглавное имя
     */
    public final Builder devId(String devId) {
      if (devId == null) {
        throw new NullPointerException("devId == null");
      }
      this.devId = devId;
      return this;
    }

    /**
     * Устанавливает паттерн для определения токена
     *
     * @param pattern паттерн поиска по ответу
     */
    public final Builder pattern(String pattern) {
      if (pattern == null) {
        throw new NullPointerException("pattern == null");
      }
      this.tokenPattern = pattern;
      return this;
    }

    /**
     * Последняя часть пути url для регистрации нового устройства. По умолчанию - reg
     *
     * @param reg путь на url-адрес {@code string} строки
     */
    public final Builder reg(String reg) {
      if (reg == null) {
        throw new NullPointerException("reg == null");
      }
      this.reg = reg;
      return this;
    }

    /**
     * Имя заглавного параметра для сохраненного токена. По умолчанию - token
     *
     * @param token заглавное имя
     */
    public final Builder token(String token) {
      if (token == null) {
        throw new NullPointerException("token == null");
      }
      this.token = token;
      return this;
    }
  }

  final String host;
  final String reg;
  final String devId;
  final String token;
  final Pattern tokenPattern;

  private HostIdResolver(Builder builder) {
    this.host = builder.host;
    this.reg = builder.reg;
    this.devId = builder.devId;
    this.token = builder.token;
    // An invalid pattern fails here, at build, with PatternSyntaxException.
    this.tokenPattern = Pattern.compile(builder.tokenPattern);
  }

  /**
   * Only the url host changes; path, query and headers are kept.
   */
  static Request withHost(Request request, String toHost) {
    return request.newBuilder()
        .url(request.url().newBuilder().host(toHost).build())
        .build();
  }

  /**
   * With triedHostId set, a failed non-default host is retried once with the default host and, if
   * that also fails, Issues hears the failed host; a failed default host goes back to resolve,
   * which tries the HostIds host once. With it unset a failure returns null, which ends the
   * recursion.
   */
  private Response resolveWithFallback(HostIds hostIds, ChainExecutor execute, Interceptor.Chain chain,
      Request request, String host, boolean triedHostId, Issues issues) throws IOException {
    Response response = executeChecked(execute, chain, withHost(request, host));

    if (response != null) {
      return response;
    } else if (triedHostId) {
      if (!this.host.equals(host)) {
        response = resolveWithFallback(hostIds, execute, chain, request, this.host, false, issues);
        if (response == null && issues != null) {
          issues.onHostIdMissing(host);
        }
        return response;
      } else {
        return resolve(hostIds, execute, chain, request, this.host, issues);
      }
    } else {
      return null;
    }
  }

  /**
   * Saves the host of the request the response carries, the one actually sent.
   */
  static Response recordHost(Hosts hosts, Response response) {
    final String host = response.request().url().host();
    hosts.saveHost(host);
    return response;
  }

  static Response executeChecked(ChainExecutor execute, Interceptor.Chain chain, Request request)
      throws IOException {
    try {
      // Проверки типа
      final String rawTypeOrNull = request.header(HDR_EXP_TYPE);
      // A missing or unparsable header leaves the type unchecked.
      final MediaType mediaTypeOrNull = rawTypeOrNull != null ? MediaType.parse(rawTypeOrNull) : null;

      // Проверка сигнатуры
      final String expSign = request.header(HDR_EXP_SIGN);
      int expSign32 = -1;
      // Four characters are packed big-endian, e.g. ABCD to 0x41424344, which PeekableInputStream
      // splits back into the same bytes; other lengths, or a packed -1, compare the raw bytes
      // instead.
      if (expSign != null && expSign.length() == 4) {
        byte[] sign = expSign.getBytes();
        expSign32 = sign[0] << 24 | sign[1] << 16 | sign[2] << 8 | sign[3];
      }

      final Response response = execute.execute(
          chain,
          request.newBuilder()
              .removeHeader(HDR_EXP_TYPE)
              .removeHeader(HDR_EXP_SIGN)
              .build()
      );
      final ResponseBody responseBody = response.body();

      if (responseBody != null) {
        // Закрываем ответ, если тип не соответствует ожидаемому
        if (mediaTypeOrNull != null && !mediaTypeOrNull.equals(responseBody.contentType())) {
          response.close();
          throw new IOException("Unexpected Content Type");
        }
        // Проверка сигнатуры
        if (expSign != null) {
          // PeekableInputStream reads and compares the leading bytes at once; a mismatch or short
          // body throws Unexpected Content Body, closing the response and, via the outer catch,
          // yielding null.
          try {
            PeekableInputStream peekableInputStream = expSign32 != -1
                ? new PeekableInputStream(responseBody.byteStream(), expSign32)
                : new PeekableInputStream(responseBody.byteStream(), expSign.getBytes());

            // The new body replays the checked bytes before the rest of the stream, so readers see
            // the whole body with its original type and length.
            return response.newBuilder()
                .body(ResponseBody.create(
                    responseBody.contentType(),
                    responseBody.contentLength(),
                    Okio.buffer(Okio.source(peekableInputStream))
                ))
                .build();
          } catch (Throwable ex) {
            response.close();
            throw ex;
          }
        }
      }
      return response;
    } catch (IOException ex) {
      // Messages are compared by identity, which matches because equal string literals are
      // interned. Any other IOException, such as a refused connection, propagates and no fallback
      // host is tried.
      if (ex instanceof SocketTimeoutException ||
          "Unexpected Content Type" == ex.getMessage() ||
          "Unexpected Content Body" == ex.getMessage() ||
          ex instanceof UnknownHostException) {
        return null;
      } else {
        throw ex;
      }
    }
  }

  static void throwConnectFailure() throws IOException {
    throw new IOException("Can't connect to server.");
  }

  static void checkTokenMissing(IOException ex) throws IOException {
    // Only the missing-token exception, matched by identity, becomes a connection failure; for any
    // other this returns normally.
    if ("Token is missing. Cannot execute http-requests." == ex.getMessage()) {
      throwConnectFailure();
    }
  }

  public static Builder create(String host) {
    return new Builder(host);
  }

  /**
   * Picks the first host from the one that failed: null tries the default, then the HostIds host;
   * the default tries the HostIds host once; the HostIds host tries the default once; any other
   * host tries the HostIds host, then the default, then notifies Issues. Example: stored S fails,
   * HostIds gives H, default D: H, then D, then onHostIdMissing(H).
   */
  final Response resolve(HostIds hostIds, ChainExecutor execute, Interceptor.Chain chain, Request request,
      String host, Issues issues) throws IOException {
    String resolveWith;
    boolean triedHostId;
    if (host != null) {
      final String resolvedHostId = hostIds.getHostId();
      if (!host.equals(this.host)) {
        if (!host.equals(resolvedHostId)) {
          resolveWith = resolvedHostId;
          triedHostId = true;
        } else {
          resolveWith = this.host;
          triedHostId = false;
        }
      } else {
        resolveWith = resolvedHostId;
        triedHostId = false;
      }
    } else {
      resolveWith = this.host;
      triedHostId = true;
    }
    return resolveWithFallback(hostIds, execute, chain, request, resolveWith, triedHostId, issues);
  }


  interface ChainExecutor {
    Response execute(Interceptor.Chain chain, Request request) throws IOException;
  }

}
