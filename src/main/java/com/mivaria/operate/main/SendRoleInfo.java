/*
 * Posts the role, with the common parameters, to the role endpoint. It reports back through
 * TheeListener and judges success by the response body's code rather than by the transport.
 */
package com.mivaria.operate.main;

import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeRoleInfo;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.network.Request;

import org.json.JSONObject;

public class SendRoleInfo {

    public static void send(TheeRoleInfo roleInfo, TheeListener listener) {
        Request.post().api(ApiProvider.ROLE_URL)
                .body(OperateProvider.getInstance().getCommonParams())
                .params("server_id", roleInfo.serverId)
                .params("server_name", roleInfo.serverName)
                .params("role_id", roleInfo.roleId)
                .params("role_name", roleInfo.roleName)
                .params("role_level", String.valueOf(roleInfo.roleLevel))
                .execute(result -> {
                    JSONObject json = result.data() == null ? null : result.data().json();
                    // Without a JSON body, the request's own code and message are passed on. With
                    // one, success means its code is 0; a missing code reads as -1, a failure, and
                    // a missing message reads as empty.
                    int code = json == null ? result.code() : json.optInt("code", -1);
                    listener.onResult(code == 0, code, json == null ? result.message() : json.optString("message"));
                });
    }
}
