/*
 * Builds event reports and posts them to the event API without waiting for the answer. The two
 * named reports copy the current EventAttribute values into a map and go through send, which adds
 * the common parameters.
 */
package com.mivaria.operate.report;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.EventId.EventAttribute;
import com.mivaria.operate.support.ChainedMap;
import com.mivaria.operate.support.network.Request;

public class EventReport {

    public static void reportLoginSuccess() {
        send(EventId.LOGIN_SUCCESS, new ChainedMap<String, String>()
                .put("policy_scene", EventAttribute.policyScene)
                .put("login_scene", EventAttribute.loginScene)
                .put("login_entry", EventAttribute.loginEntry));
    }

    public static void reportExitPopup() {
        // An attribute that is still empty is sent as an empty value, not left out.
        send(EventId.EXIT_POPUP, new ChainedMap<String, String>()
                .put("click", EventAttribute.exitPopupClick)
                .put("result", EventAttribute.exitPopupResult)
                .put("popup_id", EventAttribute.exitPopupId)
                .put("vending_from", EventAttribute.vendingDownloadFrom));
    }

    /**
     * Sends an event with its attributes and the common parameters; nobody waits for the answer.
     */
    public static void send(String eventId, ChainedMap<String, String> attributes) {
        // Parameters are added in this order and a later key replaces an earlier one: an attribute
        // named like a common parameter overrides it, and the event id overrides both. The empty
        // listener drops the answer, errors included.
        Request.post().api(ApiProvider.EVENT_URL)
                .body(OperateProvider.getInstance().getCommonParams())
                .body(attributes)
                .params("event", eventId)
                .execute(result -> {
                });
    }
}
