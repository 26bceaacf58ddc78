/*
 * Resolves a host name through an HTTP-DNS service reached at a fixed list of server addresses,
 * trying them in turn until one answers without error. The position of the server that answered is
 * saved so the next lookup can begin there; the body is read as JSON with an ips array and an
 * optional ttl.
 */
package com.mivaria.operate.support.dns;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * AliYun's HTTP-DNS: GET /{accountId}/d?host=..., answering JSON with host, ips and ttl. The
 * lookup starts at the service address that answered last.
 */
class AliDnsResolver extends HttpDnsResolver {

    public static final String accountId = "YOUR_ACCOUNT_ID";

    public final CycleArray<String> servers = new CycleArray<>(new String[]{
            "203.107.1.1", "203.107.1.33", "203.107.1.34", "203.107.1.35"
    });

    @Override
    public DnsModel resolve(final String hostName) {
        DnsModel model = null;
        // index follows the server being tried: it moves on by one after each failure and wraps at
        // the array length, e.g. with four servers, 3 is followed by 0.
        int index = servers.index;
        for (String server : servers) {
            model = request("http://" + server + "/" + accountId + "/d?host=" + hostName, hostName)
                    .setType(DnsModel.aliYunProvider);
            if (model.mError == null) {
                // Saves the server that answered; when every server fails, the saved index stays
                // as it was.
                servers.setIndex(index);
                break;
            }
            index = (index + 1) % servers.array.length;
        }
        // Returns the last attempt's model, which carries that attempt's error when every server
        // failed.
        return model;
    }

    @Override
    public DnsModel parseResponse(final String hostName, final byte[] body) {
        DnsModel model = new DnsModel(hostName);
        JSONObject json;
        try {
            json = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new DnsModel(e, DnsModel.noErrorCode);
        }
        JSONArray ips = json.optJSONArray("ips");
        if (ips == null || ips.length() == 0) {
            // An empty ips list is not an error: the model is marked empty instead of being given
            // an exception.
            model.markEmpty();
            return model;
        }
        for (int i = 0; i < ips.length(); i++) {
            model.addAddress(ips.optString(i));
        }
        // Set only when addresses exist; a missing ttl falls back to DnsModel.defaultTtlSeconds.
        model.setTtl(json.optInt("ttl", DnsModel.defaultTtlSeconds));
        return model;
    }
}
