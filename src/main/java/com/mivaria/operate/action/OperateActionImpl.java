/*
 * Turns a server-described action into an Android VIEW intent. ProtocolSupportModel reads the uri
 * and payload from JSON. execute passes the payload's JSON text as the "payload" extra. It swaps
 * in the vending download page when no activity resolves the uri.
 */
package com.mivaria.operate.action;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Runs an action the server describes: a uri the SDK opens, with its payload.
 */
public class OperateActionImpl {

    /**
     * Opens the action's uri with its payload; where no app on the device takes it, the vending
     * app's download page opens instead.
     */
    public static void execute(Activity activity, ProtocolSupportModel model) {
        // A model that was never parsed has an empty uri, which goes into Uri.parse as it is.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.uri))
                .putExtra("payload", model.payload.toString());
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            // The fallback intent carries no payload extra.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(VendingAppAction.DOWNLOAD_URL));
        }
        activity.startActivity(intent);
    }

    public static class ProtocolSupportModel {
        public String uri = "";
        public JSONObject payload = new JSONObject();

        /**
         * @param json {"uri": ..., "payload": {...}}, or null.
         */
        public void parse(JSONObject json) {
            if (json != null) {
                // A missing uri reads as an empty string. A missing or non-object payload becomes
                // an empty object, so parse keeps payload non-null.
                uri = json.optString("uri");
                JSONObject p = json.optJSONObject("payload");
                payload = p == null ? new JSONObject() : p;
            }
        }

        public void start(Activity activity) {
            execute(activity, this);
        }
    }
}
