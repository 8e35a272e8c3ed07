/*
 * Adds a stored token, or on a registration call the device id, as a query parameter to each
 * request, sends it to the last stored host and falls back through HostIdResolver when that
 * attempt yields no response. create needs the resolver whose default host, parameter names,
 * registration segment and token pattern drive intercept, and Builder collects the storage
 * callbacks and device id. The host that finally answers is saved through Hosts, and a
 * registration reply is scanned for a token, saved through Tokens, before its body is rebuilt from
 * the read text.
 */
package ok.hostId;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;

import ok.hostId.HostIdContract.HostIds;
import ok.hostId.HostIdContract.Hosts;
import ok.hostId.HostIdContract.Issues;
import ok.hostId.HostIdContract.Tokens;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Вспомогательный обработчик запросов.
 * Подменяет адрес хоста в url запроса согласно рекомендациям построителя.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class HostIdInterceptor implements Interceptor {

  /**
   * Реализация создает новый экземпляр интерцептора согласно параметрам построителя
   */
  @Keep
  @KeepPublicProtectedClassMembers
  public static final class Builder {
    /**
     * All start null and build does not check them: hosts and tokens are used on every request and
     * hostIds after a failed first attempt, so set them before build; issues may stay null because
     * the resolver checks it before use.
     */
    HostIds hostIds = null;
    Hosts hosts = null;
    Tokens tokens = null;
    Issues issues = null;
    String devId = null;

    final HostIdResolver resolver;

    private Builder(HostIdResolver resolver) {
      this.resolver = resolver;
    }

    /**
     * @return новый экземпляр {@link HostIdInterceptor}
     */
    public final HostIdInterceptor build() {
      return new HostIdInterceptor(this);
    }

    /**
     * Устанавливает идентификатор устройства
     *
     * @param devId идентификатор устройства
     */
    public final Builder devId(String devId) {
      if (devId == null) {
        throw new NullPointerException("devId == null");
      }
      this.devId = devId;
      return this;
    }

    /**
     * Устанавливает интерфейс получения hostId
     *
     * @param hostIds фабрика hostId
     */
    public final Builder hostIds(HostIds hostIds) {
      if (hostIds == null) {
        throw new NullPointerException("mHostIds == null");
      }
      this.hostIds = hostIds;
      return this;
    }

    /**
     * Устанавливает интерфейс получения и хранения адреса хоста
     *
     * @param hosts хранилище адреса хоста
     */
    public final Builder hosts(Hosts hosts) {
      if (hosts == null) {
        throw new NullPointerException("hosts == null");
      }
      this.hosts = hosts;
      return this;
    }

    /**
     * Устанавливает интерфейс запроса hostId при возникновении ошибок
     *
     * @param issues обработчик ошибок
     */
    public final Builder issues(Issues issues) {
      this.issues = issues;
      return this;
    }

    /**
     * Устанавливает интерфейс хранения токенов
     *
     * @param tokens хранилище токена
     */
    public final Builder tokens(Tokens tokens) {
      if (tokens == null) {
        throw new NullPointerException("tokens == null");
      }
      this.tokens = tokens;
      return this;
    }
  }


  private final HostIdResolver resolver;
  /**
   * Handed to the resolver so each attempt, fallbacks included, proceeds through this same chain.
   */
  private final HostIdResolver.ChainExecutor resolverCall =
      new HostIdResolver.ChainExecutor() {
        @Override
        public Response execute(Chain chain, Request request) throws IOException {
          return chain.proceed(request);
        }
      };
  private final HostIds hostIds;
  private final Hosts hosts;
  private final Tokens tokens;
  private final Issues issues;
  private final String devId;

  private HostIdInterceptor(Builder builder) {
    this.hostIds = builder.hostIds;
    this.hosts = builder.hosts;
    this.tokens = builder.tokens;
    this.devId = builder.devId;
    this.resolver = builder.resolver;
    this.issues = builder.issues;
  }

  /**
   * Возвращает новый билдер, инициализированный с параметрами резолвера
   *
   * @param resolver резолвер
   * @return экземпляр билдера
   */
  public static Builder create(HostIdResolver resolver) {
    if (resolver == null) {
      throw new NullPointerException("resolver == null");
    }
    return new Builder(resolver);
  }

  @Override
  public final Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    // Получаем url запроса
    HttpUrl url = request.url();

    // Получаем последнюю часть пути
    List<String> segments = url.encodedPathSegments();
    // Only the final encoded path segment is compared with the registration segment.
    final String lastSegment = segments.get(segments.size() - 1);

    // Проверяем наличие сохраненного токена
    final String token = tokens.getToken("");
    final boolean hasToken = !"".equals(token);
    final boolean isRegistration = !hasToken && resolver.reg.equals(lastSegment);

    // A token counts as stored unless it equals the empty string; without one only a registration
    // request passes, and every other request fails here before anything is sent.
    if (!hasToken && !isRegistration) throw new IOException("Token is missing. Cannot execute http-requests.");

    // Добавляем токен либо идентификатор устройства в параметры запроса
    HttpUrl.Builder builder = url.newBuilder();
    // The null branch cannot be reached after the check above; with default names a stored token
    // abc adds token=abc, and a registration adds devId set to the builder's device id.
    final String paramName = hasToken ? resolver.token : (isRegistration ? resolver.devId : null);
    final String paramValue = hasToken ? token : devId;
    builder.addQueryParameter(paramName, paramValue);

    // Собираем исходный запрос
    final Request.Builder baseBuilder = request.newBuilder();
    baseBuilder.url(builder.build());
    // baseRequest keeps the original host and is the request attached to a rebuilt registration
    // response.
    final Request baseRequest = baseBuilder.build();

    // Делаем запрос
    // A null host means none has been stored yet.
    final String hostOrNull = hosts.getHost();

    final Request validRequest;
    // A stored host replaces the url host only when it differs from the resolver's default;
    // otherwise the request keeps its own host.
    if (hostOrNull != null && !resolver.host.equals(hostOrNull)) {
      validRequest = HostIdResolver.withHost(baseRequest, hostOrNull);
    } else {
      validRequest = baseRequest;
    }
    // Null means a timeout, unknown host or failed type or signature check, not an HTTP error
    // status.
    Response response = HostIdResolver.executeChecked(resolverCall, chain, validRequest);

    if (response != null) {
      // After a direct success the host is saved only if none was stored, so an existing entry is
      // left unchanged.
      if (hostOrNull == null) {
        // Сохранить приоритетный хост
        response = HostIdResolver.recordHost(hosts, response);
      }
    } else {
      // Fallback starts from the host the failed attempt used.
      response = resolver.resolve(hostIds, resolverCall, chain, validRequest, validRequest.url().host(), issues);
      if (response == null) {
        // throwConnectFailure always throws, so response is non-null from here on.
        HostIdResolver.throwConnectFailure();
      }
      response = HostIdResolver.recordHost(hosts, response);
    }

    if (isRegistration) {
      ResponseBody body = response.body();
      // A registration reply without a body is returned as is and no token is saved.
      if (body != null) {
        // string() consumes the body, which is why the response is rebuilt from content below.
        String content = body.string();

        try {
          String foundToken = null;

          // With the default pattern a body {"token":"abc123"} gives abc123, since the lookarounds
          // keep the key and quotes out of group().
          Matcher tokenContentMatcher = resolver.tokenPattern.matcher(content);
          if (tokenContentMatcher.find()) {
            foundToken = tokenContentMatcher.group();
          }

          if (foundToken == null || foundToken.isEmpty()) {
            // Токен не получен
            throw new IOException("Token is missing. Cannot execute http-requests.");
          } else {
            // Токен получен, сохраняем
            tokens.saveToken(foundToken);
          }

          // Пересобираем ответ заново, так как поток обработан
          response = new Response.Builder()
              .code(response.code())
              .request(baseRequest)
              .protocol(response.protocol())
              .cacheResponse(response.cacheResponse())
              .networkResponse(response.networkResponse())
              .handshake(response.handshake())
              .headers(response.headers())
              .message(response.message())
              .priorResponse(response.priorResponse())
              .receivedResponseAtMillis(response.receivedResponseAtMillis())
              .sentRequestAtMillis(response.sentRequestAtMillis())
              .body(ResponseBody.create(body.contentType(), content))
              .build();

        } catch (IOException ex) {
          // The only IOException raised in this try is the missing-token one, so the response is
          // closed and checkTokenMissing rethrows it as a connection failure.
          response.close();
          HostIdResolver.checkTokenMissing(ex);
        }
      }

    }

    // Возвращаем ответ
    return response;
  }
}
