/*
 * Collects an exception's name and ordered detail pairs, then posts them with the common
 * parameters to the exception API, ignoring the answer.
 */
package com.mivaria.operate.report;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.Request;

/**
 * A report of an exception the SDK met: its name and details.
 */
public class OpeExpReport {

    private String name = "";
    private final ChainedMap<String, String> details = new ChainedMap<>();

    public void setName(String name) {
        this.name = name;
    }

    public void put(String key, String value) {
        // A repeated key keeps its first position and takes the latest value.
        details.put(key, value);
    }

    public void send() {
        // Can be sent more than once; each call posts the details as they stand then, and name
        // goes last, so it overrides a detail keyed name.
        Request.post().api(ApiProvider.EXCEPTION_URL)
                .body(OperateProvider.getInstance().getCommonParams())
                .body(details)
                .params("name", name)
                .execute(result -> {
                });
    }
}
