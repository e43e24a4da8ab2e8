/*
 * Implements an X509 trust manager that hands every client and server chain check to the
 * platform's default X509 trust manager. That default is looked up once per instance, when the
 * field is initialised. If no such manager can be obtained, the field stays null. Both checks then
 * reject every chain with a CertificateException, and no accepted issuers are reported.
 */
package app.adid;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class DefaultTrustManager implements X509TrustManager {

    // Certificates are checked by the platform's default trust manager.
    private final X509TrustManager defaultManager = findDefaultManager();

    /**
     * Initialising the factory with a null KeyStore makes it use the platform's default trust
     * store. The first X509TrustManager the factory returns is used. Null comes back if there is
     * none or if the lookup throws.
     */
    private static X509TrustManager findDefaultManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            // no default trust manager available
        }
        return null;
    }

    private X509TrustManager requireDefaultManager() throws CertificateException {
        if (defaultManager == null) {
            throw new CertificateException("No default trust manager available");
        }
        return defaultManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        requireDefaultManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        requireDefaultManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers(){
        return defaultManager != null ? defaultManager.getAcceptedIssuers() : new X509Certificate[0];
    }
}
