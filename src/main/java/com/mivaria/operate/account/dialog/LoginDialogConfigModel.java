/*
 * Posts the common params to the config endpoint. execute parses the answer as a LoginConfigModel
 * and passes the result to the listener.
 */
package com.mivaria.operate.account.dialog;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.network.Request;

/**
 * Loads the login dialog's config from the server.
 */
public class LoginDialogConfigModel {

    /**
     * Built once, when the class loads, from ApiProvider.BASE_URL.
     */
    static final String CONFIG_URL = ApiProvider.BASE_URL + "account-config";

    public static void load(AlListener<LoginConfigModel> listener) {
        Request.post().api(CONFIG_URL).body(OperateProvider.getInstance().getCommonParams())
                .execute(LoginConfigModel.class, listener);
    }
}
