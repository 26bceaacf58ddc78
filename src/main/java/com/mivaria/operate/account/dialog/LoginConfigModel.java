/*
 * Holds the login config read from the server's answer. isSuccess requires code 0 and a non-empty
 * result as checked by JSONLint, and parse then reads quick_login_key.
 */
package com.mivaria.operate.account.dialog;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * The login dialog's config for the game, as the server answers it.
 */
public class LoginConfigModel implements ResponseModel {

    /**
     * Starts empty, and optString also yields empty when the field is missing.
     */
    private String quickLoginKey = "";

    /**
     * @return the app key of the carrier's one-key login; empty where the game has none.
     */
    public String getQuickLoginKey() {
        return quickLoginKey;
    }

    @Override
    public boolean isSuccess(int responseCode, JSONObject json) {
        return new JSONLint().same(0, "code").notEmpty("result").on(json);
    }

    @Override
    public void parse(JSONObject json) {
        quickLoginKey = json.optString("quick_login_key");
    }
}
