/*
 * The init response parsed into fields. isSuccess accepts it through JSONLint's chained checks on
 * code and result. parse reads the flags from the top level of the object it is given, and fills
 * the nested anti and health objects in place. A missing section leaves that object at its
 * defaults.
 */
package com.mivaria.operate.provider;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * The game's configuration, as the init request answers it.
 */
public class ConfigModel implements ResponseModel {

    public Anti anti = new Anti();
    public Health health = new Health();
    public boolean protocolRequired;
    public boolean silentLoginAllowed;

    @Override
    public boolean isSuccess(int responseCode, JSONObject json) {
        return new JSONLint().same(0, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        // Missing flags read as false, which turns off both the agreement requirement and silent
        // login.
        protocolRequired = json.optBoolean("protocol_required");
        silentLoginAllowed = json.optBoolean("silent_login");
        JSONObject a = json.optJSONObject("anti");
        if (a != null) {
            // Only bubbleInterval keeps its current value when the key is absent. The other anti
            // fields drop to empty, false or 0 whenever the section exists but omits them.
            anti.bubbleInterval = a.optInt("bubble_interval", anti.bubbleInterval);
            anti.ptid = a.optString("ptid");
            anti.secret = a.optString("secret");
            anti.signRequired = a.optBoolean("sign_required");
            anti.retryTimes = a.optInt("retry_times");
            anti.retryDelay = a.optInt("retry_delay");
        }
        JSONObject h = json.optJSONObject("health");
        if (h != null) {
            health.enabled = h.optBoolean("enabled");
            // A missing max_failures reads as 0.
            health.maxFailures = h.optInt("max_failures");
        }
    }

    /**
     * Anti-addiction: the heartbeat interval in seconds, the product id, the answers' signing
     * secret, and the offline retries (count and delay in seconds).
     */
    public static class Anti {
        /**
         * 60 is used when the server omits bubble_interval or sends no anti section.
         */
        public int bubbleInterval = 60;
        public String ptid = "";
        public String secret = "";
        public boolean signRequired;
        public int retryTimes;
        public int retryDelay;
    }

    /**
     * How many heartbeat failures are borne before the player is stopped.
     */
    public static class Health {
        /**
         * Both fields stay false and 0 when the answer has no health section.
         */
        public boolean enabled;
        public int maxFailures;
    }
}
