package ok.hostId;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * Определяет варианты решения задач интерцептора.
 * Реализации вложенных интерфейсов управляют хранением необходимых для работы данных.
 */

@Keep
@KeepPublicProtectedClassMembers
public final class HostIdContract {
  /**
   * Holds only the interfaces the interceptor depends on. It is never instantiated.
   */
  private HostIdContract() {
    // Throwing here also blocks instantiation through reflection.
    throw new AssertionError();
  }


  /**
   * Интерфейс запроса hostId при возникновении ошибок
   */
  @Keep
  @KeepPublicProtectedClassMembers
  public interface Issues {

    /**
     * Вызывается при недоступности всех известных хостов
     *
     * @param host адрес хоста из запроса
     */
    void onHostIdMissing(String host);
  }


  /**
   * Интерфейс фабрики получения актуального hostId адреса.
   */
  @Keep
  @KeepPublicProtectedClassMembers
  public interface HostIds {

    /**
     * @return hostId хост, используемый при недоступности основного хоста
     */
    String getHostId();
  }


  /**
   * Интерфейс хранилища адреса хоста
   */
  @Keep
  @KeepPublicProtectedClassMembers
  public interface Hosts {

    /**
     * @return последний посещенный хост
     */
    String getHost();

    /**
     * Сохраняет последний посещенный хост
     *
     * @param host посещаемый хост
     */
    void saveHost(String host);
  }


  /**
   * Интерфейс хранилища токенов
   */
  @Keep
  @KeepPublicProtectedClassMembers
  public interface Tokens {

    /**
     * Возвращает сохраненный токен соответствующий devId
     *
     * @param devId идентификатор устройства
     * @return токен для devId, либо пустую строку - при его отсутствии
     */
    String getToken(String devId);

    /**
     * Сохраняет предоставленный токен
     *
     * @param token токен
     */
    void saveToken(String token);
  }
}
