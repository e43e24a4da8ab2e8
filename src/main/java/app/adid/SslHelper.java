/*
 * Keeps one shared HostnameVerifier, created in the static initializer. It forwards every hostname
 * check to the default verifier that HttpsURLConnection reported when the holder was built, so
 * later changes to that default are not picked up.
 */
package app.adid;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class SslHelper {
    public static HostnameVerifierHolder instance;

    static {
        instance = new HostnameVerifierHolder();
    }

    public static class HostnameVerifierHolder implements HostnameVerifier {
        public HostnameVerifier defaultVerifier;

        public HostnameVerifierHolder() {
            defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        }

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return defaultVerifier.verify(hostname, session);
        }
    }
}
