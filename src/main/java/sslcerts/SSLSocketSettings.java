package sslcerts;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import proguard.annotation.Keep;
import proguard.annotation.KeepPublicProtectedClassMembers;

/**
 * A socket factory and its trust manager that trust the certificates of one key store.
 */
@Keep
@KeepPublicProtectedClassMembers
public final class SSLSocketSettings {

  public final SSLSocketFactory sslSocketFactory;
  public final X509TrustManager x509TrustManager;

  private SSLSocketSettings(SSLSocketFactory sslSocketFactory, X509TrustManager x509TrustManager) {
    this.sslSocketFactory = sslSocketFactory;
    this.x509TrustManager = x509TrustManager;
  }

  /**
   * Reads a key store.
   *
   * @param password password of the store
   * @param type     type of the store, for example bks
   * @param in       content of the store
   * @return the loaded key store
   * @throws IOException when the type is unknown or the store can't be read
   */
  public static KeyStore openKeyStore(String password, String type, InputStream in)
      throws IOException {
    try {
      final KeyStore keyStore = KeyStore.getInstance(type);
      keyStore.load(in, password.toCharArray());
      return keyStore;
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }

  /**
   * @param protocol protocol of the SSL context, for example SSL or TLS
   * @param keyStore the certificates to trust
   * @return settings trusting the key store, or null when they can't be made
   */
  public static SSLSocketSettings create(String protocol, KeyStore keyStore) {
    try {
      final TrustManagerFactory trustManagerFactory =
          TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagerFactory.init(keyStore);
      for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
        if (trustManager instanceof X509TrustManager) {
          final SSLContext sslContext = SSLContext.getInstance(protocol);
          sslContext.init(null, new TrustManager[] {trustManager}, null);
          return new SSLSocketSettings(sslContext.getSocketFactory(),
              (X509TrustManager) trustManager);
        }
      }
    } catch (GeneralSecurityException e) {
      return null;
    }
    return null;
  }
}
