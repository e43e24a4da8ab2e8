package com.transsion.gslb;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's GSLB (domain resolution) library (not served): a small working
 * replacement with only the members this SDK calls. A domain's address is the Java system
 * property "gslb." + domain (for example gslb.https://api-test.abconfig.example =
 * http://127.0.0.1:8080); without one the domain resolves to itself.
 */
public class GslbSdk {

    private static final Map<String, String> addresses = new ConcurrentHashMap<>();

    public interface InitListener {
        void onInitSuccess(Map<String, String> map);

        void onInitFail();
    }

    public static void init(Context context, String[] domains, InitListener listener) {
        Map<String, String> resolved = new HashMap<>();
        if (domains != null) {
            for (String domain : domains) {
                if (domain != null && !domain.isEmpty()) {
                    resolved.put(domain, System.getProperty("gslb." + domain, domain));
                }
            }
        }
        addresses.putAll(resolved);
        if (listener == null) {
            return;
        }
        if (resolved.isEmpty()) {
            listener.onInitFail();
        } else {
            listener.onInitSuccess(resolved);
        }
    }

    public static boolean isInitSuccess(String domain) {
        return domain != null && addresses.containsKey(domain);
    }

    /**
     * The url with its resolved domain replaced by that domain's address; unchanged when no
     * resolved domain starts it, or when useAddress is false.
     */
    public static String getDomain(String url, boolean useAddress) {
        if (url == null || !useAddress) {
            return url;
        }
        for (Map.Entry<String, String> entry : addresses.entrySet()) {
            if (url.startsWith(entry.getKey())) {
                return entry.getValue() + url.substring(entry.getKey().length());
            }
        }
        return url;
    }
}
