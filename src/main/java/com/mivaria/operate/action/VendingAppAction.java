/*
 * Builds a ProtocolSupportModel for the vending app's home uri and stores the from-path in
 * payload.extra.intent_external_trace. from must be called before build, or the trace is an empty
 * string.
 */
package com.mivaria.operate.action;

import com.mivaria.operate.support.Res;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the vending app, telling it where the player came from.
 */
public class VendingAppAction {

    public static final String VENDING_URI = "vending://home";

    public static final String DOWNLOAD_URL = "https://vending.game.example/download";

    private String from = "";

    public VendingAppAction from(int stringRes) {
        // Each from call replaces the trace with a single segment taken from the string resource;
        // segments do not build up.
        from = new FromPathBuilder().append(Res.getString(stringRes)).build();
        return this;
    }

    public VendingAppAction from(int stringRes, String key, String value) {
        from = new FromPathBuilder().append(Res.getString(stringRes), key, value).build();
        return this;
    }

    public OperateActionImpl.ProtocolSupportModel build() {
        OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
        model.uri = VENDING_URI;
        try {
            // The resulting payload has the shape {"extra":{"intent_external_trace":"<from>"}}.
            model.payload.put("extra", new JSONObject().put("intent_external_trace", from));
        } catch (JSONException e) {
            // Only a non-finite number fails.
        }
        return model;
    }
}
