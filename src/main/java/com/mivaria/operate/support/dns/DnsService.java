/*
 * Rewrites URLs for opted-in hosts so that requests go to an address obtained from HTTP-DNS
 * resolvers instead of system DNS. registerResolver must run first: it installs the resolvers in
 * priority order, opens the record file and re-enables hosts whose saved expiry has not passed.
 * enableHttpDns and doRotate enable hosts ending with an allowed suffix and save them with an
 * expiry. resolveURL and resolveUrl then check enablement and expiry, and resolveAddress serves
 * from the static modelCache or asks each resolver in turn. The fair lock serializes record file
 * access and rotation.
 */
package com.mivaria.operate.support.dns;

import android.text.TextUtils;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlText;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.operate.support.persist.SdkFileIO;
import com.mivaria.operate.support.persist.SdkProperties;

import java.io.File;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * DNS 服务，用于选择合适的 HTTP-DNS 服务。
 */
public class DnsService {

    // ================================================================================
    // Constants
    // ================================================================================

    public static final String RECORD_FILE_NAME = "dns_record.properties";

    // ================================================================================
    // Records
    // ================================================================================

    public static final Map<String, DnsModel> modelCache = new ConcurrentHashMap<>();

    /**
     * Static, so every DnsService instance shares these suffixes. The leading dot is part of each
     * suffix, so a host under ".game.example" matches but the bare name "game.example" does not.
     */
    public static final Set<String> enabledSuffixes = new ConcurrentSkipListSet<>();

    static {
        enabledSuffixes.add(".game.example");
        enabledSuffixes.add(".gameapi.example");
        enabledSuffixes.add(".portal.example");
        enabledSuffixes.add(".portalcdn.example");
    }

    /**
     * Guards rotating and the record file.
     */
    public final ReentrantLock lock = new ReentrantLock(true);

    /**
     * Host name that HTTP-DNS enabled.
     */
    public final Set<String> enabledHosts = new ConcurrentSkipListSet<>();

    /**
     * resolveAddress tries these in insertion order; registerResolver appends to the list.
     */
    public final List<DnsResolver> resolvers = new LinkedList<>();

    /**
     * Null until registerResolver runs. isHostActive treats null as active, while enableHttpDns
     * and doRotate dereference it directly.
     */
    public DnsRecord record;

    /**
     * Saves enabled host names with an absolute expiry in ms as a properties file, so enablement
     * survives restarts. As an inner class it shares the service's lock with doRotate.
     */
    public class DnsRecord {

        public final String filePath;

        /**
         * Stays null when the file was not accessible at construction. In that case every method
         * below does nothing, reports nothing expired and returns no hosts.
         */
        public Properties properties;

        public DnsRecord(String filePath) {
            this.filePath = filePath;

            File file = new File(filePath);
            if (SdkFileIO.accessible(file)) {
                lock.lock();

                properties = SdkProperties.load(file);

                lock.unlock();
            }
        }

        public void recordHost(final String hostName) {
            lock.lock();

            try {
                if (isLoaded()) {
                    // Expiry is absolute (now plus NetworkContext.restoreMs()) and is stored as
                    // decimal text because the file holds strings.
                    long ms = System.currentTimeMillis() + NetworkContext.restoreMs();

                    properties.put(hostName, String.valueOf(ms));

                    // The whole file is rewritten on each change, under the lock, so concurrent
                    // writers cannot interleave.
                    SdkProperties.store(new File(filePath), properties);
                }
            } finally {
                lock.unlock();
            }
        }

        public void replaceHost(final String oldHostName, final String newHostName) {
            lock.lock();

            try {
                if (isLoaded()) {
                    long ms = System.currentTimeMillis() + NetworkContext.restoreMs();

                    // The old name's removal and the new name's entry reach the file in a single
                    // store.
                    properties.remove(oldHostName);

                    properties.put(newHostName, String.valueOf(ms));

                    SdkProperties.store(new File(filePath), properties);
                }
            } finally {
                lock.unlock();
            }
        }

        public final boolean isLoaded() {
            return properties != null;
        }

        /**
         * Takes Object to match Properties.get and remove.
         */
        public boolean isExpired(final Object hostName) {
            lock.lock();

            try {
                if (!isLoaded()) {
                    return false;
                }

                Object ms = properties.get(hostName);
                if (ms != null) {
                    // 0L is passed as AlText.toLong's fallback; a time of 0 is already past, so it
                    // counts as expired below.
                    long dt = AlText.toLong((String) ms, 0L);

                    // A passed entry is deleted and saved, so true is returned only once per
                    // entry; later calls find no entry and return false. A host that was never
                    // recorded also returns false.
                    if (dt < System.currentTimeMillis()) {
                        properties.remove(hostName);

                        SdkProperties.store(new File(filePath), properties);

                        return true;
                    }
                }

                return false;
            } finally {
                lock.unlock();
            }
        }

        public Map<String, Long> getUnexpiredHosts() {
            lock.lock();

            try {
                if (!isLoaded()) {
                    // Returns an empty map rather than null, so registerResolver can call keySet
                    // on the result directly.
                    return new ConcurrentHashMap<>();
                }

                Map<String, Long> hosts = new ConcurrentHashMap<>();

                // Iterate over a snapshot, expired entries are removed on the way.
                for (Object h : properties.keySet().toArray()) {
                    String ms = (String) properties.get(h);

                    if (ms != null) {
                        long dt = AlText.toLong(ms, 0L);

                        // For example, if host a has a future time and host b a past one, b is
                        // removed and the file rewritten, and only a is returned with its expiry.
                        if (dt < System.currentTimeMillis()) {
                            properties.remove(h);

                            SdkProperties.store(new File(filePath), properties);
                        } else {
                            hosts.put((String) h, dt);
                        }
                    }
                }

                return hosts;
            } finally {
                lock.unlock();
            }
        }
    }

    // ================================================================================
    // Constructors
    // ================================================================================

    public DnsService() {
    }

    // ================================================================================
    // Methods
    // ================================================================================

    /**
     * Check if the host in the URL is enabled available,
     * if TRUE, replace the URL domain with IPs, or keep origin.
     *
     * @param url {@link URL}
     * @return new {@link URL}
     */
    public URL resolveURL(final URL url) {
        try {
            String host = url.getHost();

            // The order matters: isHostActive deletes expired hosts as a side effect, and the &&
            // makes it run only for hosts that are already enabled.
            boolean isHostActive = isHostEnabled(host) && isHostActive(host);

            AlLog.v("[HTTP-DNS] host '%s' enabled? %s", host, isHostActive);

            if (isHostActive) {
                String newUrl = replaceHostWithIp(host, url.toString());

                // If the rewritten string is not a valid URL, the catch falls through and the
                // original url is returned.
                return new URL(newUrl);
            }
        } catch (MalformedURLException e) {
            // Nothing to do.
        }

        // Reached when the host is not enabled or not active, or when the rewritten string failed
        // to parse.
        return url;
    }

    /**
     * Check if the host in the URL is enabled available,
     * if TRUE, replace the URL domain with IPs, or keep origin.
     *
     * @param url URL string
     * @return new URL string
     */
    public String resolveUrl(final String url) {
        try {
            // A string that does not parse as a URL is returned unchanged through the catch.
            URL rawUrl = new URL(url);

            // A valid URL String.
            String host = rawUrl.getHost();

            boolean isHostActive = isHostEnabled(host) && isHostActive(host);

            AlLog.v("[HTTP-DNS] host '%s' enabled? %s", host, isHostActive);

            if (isHostActive) {
                // Only the first occurrence of the host is replaced; the string is unchanged when
                // no address was resolved.
                return replaceHostWithIp(host, url);
            }
        } catch (MalformedURLException e) {
            // Nothing to do.
        }

        return url;
    }

    /**
     * Open the connection from the HTTPDNS resolved & enabled URL.
     *
     * @param url {@link URL}
     * @return connection
     * @throws IOException IO Exception
     */
    public URLConnection openResolvedConnection(final URL url) throws IOException {
        URLConnection connection = resolveURL(url).openConnection();

        // Keeps the original name in the Host header so the server sees the requested host while
        // the connection targets an address. On the unresolved path the header simply equals the
        // URL's own host.
        connection.setRequestProperty("Host", url.getHost());

        return connection;
    }

    /**
     * Replace the host in the URL with its resolved IP.
     *
     * @param host host name
     * @param url  URL string
     * @return new URL string
     */
    public final String replaceHostWithIp(final String host, final String url) {
        String newUrl = url;

        InetAddress address = resolveAddress(host);

        if (address != null) {
            newUrl = newUrl.replaceFirst(Pattern.quote(host), Matcher.quoteReplacement(
                    address instanceof Inet6Address ? String.format("[%s]", address.getHostAddress()) : address.getHostAddress()));
        }

        return newUrl;
    }

    /**
     * Main method for host name resolving.
     *
     * @param hostName host name.
     */
    public final InetAddress resolveAddress(final String hostName) {
        // Disabled when proxy.
        if (isProxyEnabled()) {
            AlLog.v("[HTTP-DNS] DO NOT use HTTP-DNS for proxy enabled");

            // null tells callers to keep the host name, so requests go through the proxy with
            // normal resolution.
            return null;
        }

        // Cache enabled.
        DnsModel model = modelCache.get(hostName);

        if (model != null) {
            // isValid includes the expiry, so a cached model is reused only until its TTL ends;
            // after that it is dropped and resolution starts over.
            if (model.isValid()) {
                AlLog.v("[HTTP-DNS] use cached DnsModel: %s", model);

                return model.getAddress();
            }

            AlLog.v("[HTTP-DNS] remove invalid DnsModel cache", model);

            modelCache.remove(hostName);
        }

        // Try resolving by every resolver.
        for (DnsResolver resolver : resolvers) {
            // Resolvers are asked in registration order, and the first one giving an available
            // model with an address wins; later resolvers are not called.
            DnsModel m = resolver.resolve(hostName);

            if (m.isAvailable()) {
                AlLog.v("[HTTP-DNS] use new resolved DnsModel: %s", m);

                if (m.getAddress() != null) {
                    // Only a successful model is cached, keyed by host name in the static map
                    // shared by all instances. Failures are not cached, so the next call retries
                    // every resolver.
                    modelCache.put(hostName, m);

                    return m.getAddress();
                }
            }
        }

        // Returned when every resolver failed or none is registered.
        return null;
    }

    /**
     * Names that match no allowed suffix are silently ignored. registerResolver must have run,
     * since record is dereferenced for a matching name.
     */
    public void enableHttpDns(final String hostName) {
        for (String domain : enabledSuffixes) {
            if (hostName.endsWith(domain)) {
                // Add to enabled list.
                enabledHosts.add(hostName);

                // Save host name for restoring.
                record.recordHost(hostName);

                AlLog.v("[HTTP-DNS] enable HTTP-DNS for domain '%s'", hostName);

                return;
            }
        }
    }

    public boolean isHostEnabled(final String hostName) {
        // Membership only; expiry is checked separately by isHostActive.
        return enabledHosts.contains(hostName);
    }

    public final boolean isProxyEnabled() {
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");

        // Both JVM properties must be non-empty, so a proxy host set without a port does not
        // count.
        return !TextUtils.isEmpty(host) && !TextUtils.isEmpty(port);
    }

    public final boolean isHostActive(final String hostName) {
        if (record == null) {
            // Before registerResolver there is no record, so every enabled host counts as active.
            return true;
        }

        if (record.isExpired(hostName)) {
            // An expired host is dropped from both the file (inside isExpired) and enabledHosts,
            // so it stays disabled until it is enabled again.
            enabledHosts.remove(hostName);

            AlLog.v("[HTTP-DNS] host '%s' enabled but expired, so delete it", hostName);

            return false;
        }

        return true;
    }

    /**
     * TxDnsResolver is added before AliDnsResolver, which gives it priority in resolveAddress.
     */
    public void registerResolver(final String path) {
        // HTTP-DNS resolver: Tencent
        resolvers.add(new TxDnsResolver());

        // HTTP-DNS resolver: AliYun
        resolvers.add(new AliDnsResolver());

        // Init HTTP-DNS record, and load them.
        File file = new File(path, RECORD_FILE_NAME);

        // The file is touched first because the DnsRecord constructor loads it only when
        // SdkFileIO.accessible accepts it; otherwise properties stays null.
        SdkFileIO.touchIfNeed(file);

        record = new DnsRecord(file.getAbsolutePath());

        // getUnexpiredHosts prunes expired entries from the file, so only names with a live expiry
        // are re-enabled.
        enabledHosts.addAll(record.getUnexpiredHosts().keySet());

        AlLog.v("[HTTP-DNS] dns retain from record: %s\n", enabledHosts);
    }

    public void doRotate(final String origin, final String dest) {
        // Holding the lock across the set change and replaceHost keeps rotation atomic with
        // respect to record access. ReentrantLock lets replaceHost acquire the lock again on this
        // thread.
        lock.lock();

        try {
            // To check rotate target's activity.
            enabledHosts.remove(origin);

            // origin is removed even when dest matches no suffix. In that case dest is not enabled
            // and the file is not touched, so origin's entry stays in the record.
            for (String c : enabledSuffixes) {
                if (dest.endsWith(c)) {
                    enabledHosts.add(dest);

                    record.replaceHost(origin, dest);

                    return;
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
