/*
 * Exercises DnsService's HTTP DNS against the test server, which answers /d lookups for hosts in
 * server.hosts with the TTL in server.ttl. setUp registers the resolvers over the app's files
 * folder, and each test checks some mix of the rewritten URL, the cached DnsModel in the static
 * modelCache, the /d request count and the record file. Covered are which hosts get rewritten,
 * caching by TTL, the fallback from the tencentProvider answer to AliDnsResolver, answer parsing,
 * and how the record file carries enabled hosts into a new DnsService.
 */
package com.mivaria.operate.support.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mivaria.operate.SdkTest;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.support.persist.SdkProperties;
import com.mivaria.operate.support.persist.SdkSerialize;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

public class DnsServiceTest extends SdkTest {

    /**
     * Added to server.hosts in setUp so lookups for it succeed.
     */
    private static final String HOST = "api.sdk.game.example";

    private File folder;
    private DnsService dns;

    @Before
    public void setUp() {
        server.hosts.add(HOST);
        // TTL the server gives its answers; cachedUntilTtlExpires lowers it to 0.
        server.ttl = 60;
        folder = activity.getFilesDir();
        dns = new DnsService();
        // The folder path is where the record file lives, so a second DnsService registered on the
        // same path reads what this one stored.
        dns.registerResolver(folder.getPath());
    }

    @Test
    public void enabledHostResolvesThroughTencent() throws Exception {
        dns.enableHttpDns(HOST);

        // Only the host is swapped for the resolved IP; scheme, path and query stay.
        assertEquals("https://127.0.0.1/api?x=1", dns.resolveUrl("https://" + HOST + "/api?x=1"));
        URLConnection connection = dns.openResolvedConnection(new URL("https://" + HOST + "/api"));
        assertEquals("127.0.0.1", connection.getURL().getHost());
        // The connection goes to the IP while the Host header keeps the name, so the server still
        // sees which host was meant.
        assertEquals(HOST, connection.getRequestProperty("Host"));
        assertEquals(DnsModel.tencentProvider, DnsService.modelCache.get(HOST).mType);
        // The first answer is cached as tencentProvider, and the enabled host is written to the
        // record file.
        assertTrue(SdkProperties.load(new File(folder, DnsService.RECORD_FILE_NAME)).containsKey(HOST));
    }

    @Test
    public void onlyEnabledSuffixesAndNoProxy() {
        dns.enableHttpDns("api.other.example");
        // Although enabled, api.other.example comes back unchanged.
        assertEquals("https://api.other.example/", dns.resolveUrl("https://api.other.example/"));

        dns.enableHttpDns(HOST);
        // With a system HTTP proxy set, even the enabled host is left as is. The finally block
        // clears both properties so later tests resolve normally.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "3128");
        try {
            assertEquals("https://" + HOST + "/", dns.resolveUrl("https://" + HOST + "/"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void cachedUntilTtlExpires() {
        dns.enableHttpDns(HOST);
        dns.resolveUrl("https://" + HOST + "/");
        dns.resolveUrl("https://" + HOST + "/");
        // Two resolves within the TTL of 60 cost one /d request; the second is answered from the
        // cache.
        assertEquals(1, server.received.get("/d").size());

        server.ttl = 0;
        DnsService.modelCache.clear();
        // With TTL 0 and the cache cleared, every resolve asks again: the 1 earlier request plus 2
        // new ones gives 3.
        dns.resolveUrl("https://" + HOST + "/");
        dns.resolveUrl("https://" + HOST + "/");
        assertEquals(3, server.received.get("/d").size());
    }

    @Test
    public void aliYunAnswersWhenTencentFailsAndLeadsNextTime() {
        dns.enableHttpDns(HOST);
        server.failures.set(2);

        // Despite the two failures, resolving still succeeds and is cached as aliYunProvider. The
        // cast relies on AliDnsResolver being second in resolvers, and its servers.index has moved
        // to 1.
        assertEquals("https://127.0.0.1/", dns.resolveUrl("https://" + HOST + "/"));
        assertEquals(DnsModel.aliYunProvider, DnsService.modelCache.get(HOST).mType);
        AliDnsResolver ali = (AliDnsResolver) dns.resolvers.get(1);
        assertEquals(1, ali.servers.index);
    }

    @Test
    public void tencentAnswerWithoutTtlOrWithBadIps() {
        TxDnsResolver tx = new TxDnsResolver();
        // encrypt builds a response in the server's form, so parseResponse is tested alone: a bare
        // IP with no TTL still yields an address, while a malformed list gives a model that is not
        // available.
        assertEquals("127.0.0.1", tx.parseResponse(HOST, tx.encrypt("127.0.0.1").getBytes()).getAddress().getHostAddress());
        assertFalse(tx.parseResponse(HOST, tx.encrypt("[1,60").getBytes()).isAvailable());
    }

    @Test
    public void unknownHostGetsNoAddress() {
        // A host the server does not resolve gives null instead of throwing.
        assertEquals(null, dns.resolveAddress("www.unknown.game.example"));
    }

    @Test
    public void recordRestoresUnexpiredHostsAndExpiryTurnsHostOff() {
        dns.enableHttpDns(HOST);
        // doRotate turns HOST off and drops it from the record file, while the restore below shows
        // the new host was recorded as enabled.
        dns.doRotate(HOST, "api2.sdk.game.example");
        assertFalse(dns.isHostEnabled(HOST));

        File file = new File(folder, DnsService.RECORD_FILE_NAME);
        Properties properties = SdkProperties.load(file);
        assertFalse(properties.containsKey(HOST));
        // A hand-written entry with value 1 that the restore is expected to skip.
        properties.put("old.game.example", "1");
        SdkProperties.store(file, properties);

        DnsService restored = new DnsService();
        restored.registerResolver(folder.getPath());
        assertTrue(restored.isHostEnabled("api2.sdk.game.example"));
        assertFalse(restored.isHostEnabled("old.game.example"));

        // Forces the skipped host back into enabledHosts and the record. Resolving it then leaves
        // the URL unchanged and turns the host off again.
        restored.enabledHosts.add("old.game.example");
        restored.record.properties.put("old.game.example", "1");
        assertEquals("https://old.game.example/", restored.resolveUrl("https://old.game.example/"));
        assertFalse(restored.isHostEnabled("old.game.example"));
    }

    @Test
    public void serializeSavesReadsAndRemoves() {
        SdkSerialize.serialize(new UserInfoEntity("player", "t1"));
        assertEquals("player", SdkSerialize.deserialize(UserInfoEntity.class).getAccount());

        SdkSerialize.remove(UserInfoEntity.class);
        // After remove, deserialize still returns an entity, with an empty account instead of
        // null.
        assertNotNull(SdkSerialize.deserialize(UserInfoEntity.class));
        assertEquals("", SdkSerialize.deserialize(UserInfoEntity.class).getAccount());
    }
}
