/*
 * Holds the SDK-wide DnsService and the rule that redirects request URLs through the
 * operate.server system property.
 */
package com.mivaria.operate.support.network;

import com.mivaria.operate.support.dns.DnsService;

/**
 * Network settings shared by the SDK.
 * The Java system property operate.server (e.g. http://127.0.0.1:8080) sends every request for
 * the code's own addresses to that server instead; unset, the addresses stand.
 */
public class NetworkContext {

    public static final String SERVER_PROPERTY = "operate.server";

    /**
     * The SDK's one DnsService, made at initialization.
     */
    public static DnsService dnsService;

    /**
     * How long a host stays on HTTP-DNS once enabled: one day.
     */
    public static long restoreMs() {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms.
        return 24 * 60 * 60 * 1000L;
    }

    /**
     * Puts the server of operate.server in place of the URL's scheme, host and port.
     */
    public static String route(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        int start = url.indexOf("://") + 3;
        int path = url.indexOf('/', start);
        return server + (path < 0 ? "/" : url.substring(path));
    }
}
