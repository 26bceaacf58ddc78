/*
 * Fetches an HTTP-DNS answer with a blocking GET and lets each subclass parse the body, turning
 * every failure into an error DnsModel instead of an exception. It waits on the network, so it
 * must run off the main thread.
 */
package com.mivaria.operate.support.dns;

import com.mivaria.operate.support.network.NetworkContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A resolver that asks an HTTP-DNS service, synchronously, and parses its answer.
 */
abstract class HttpDnsResolver implements DnsResolver {

    public DnsModel request(final String apiUrl, final String hostName) {
        HttpURLConnection connection = null;
        try {
            // The query URL also passes through NetworkContext.route, so the operate.server
            // property redirects these DNS queries too.
            connection = (HttpURLConnection) new URL(NetworkContext.route(apiUrl)).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int code = connection.getResponseCode();
            // Any status other than 200 becomes an error model carrying that status; every other
            // failure below uses noErrorCode.
            if (code != HttpURLConnection.HTTP_OK) {
                return new DnsModel(new IOException("HTTP " + code), code);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(body);
            }
            return parseResponse(hostName, body.toByteArray());
        } catch (Exception e) {
            return new DnsModel(e, DnsModel.noErrorCode);
        } finally {
            // Disconnect runs on every path, whether parsing succeeded or an error was caught.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public abstract DnsModel parseResponse(String hostName, byte[] body);
}
