/*
 * Sets up the SDK for one game. The activity and options are stored first, because the init
 * request's common parameters read them. The DNS service is created only on the first call. The
 * initialized flag turns true only when the config answer passes ConfigModel's check. A failed
 * call leaves the previous config and flag as they were. The listener is told the outcome either
 * way.
 */
package com.mivaria.operate.initialize;

import android.app.Activity;

import com.mivaria.operate.api.TheeListener;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.main.QuitGame;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.dns.DnsService;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.operate.support.network.Request;

public class Initializer {

    private static boolean initialized;

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Keeps the game's activity and options, starts HTTP-DNS, then fetches the game's
     * configuration; the exit popup is loaded once that succeeds.
     */
    public static void initialize(Activity activity, TheeOptions options, TheeListener listener) {
        AlContext.init(activity);
        OperateProvider provider = OperateProvider.getInstance();
        provider.setActivity(activity);
        TheeOperate.setOptions(options);
        // Guards against a second initialize creating a second DNS service and registering another
        // resolver.
        if (NetworkContext.dnsService == null) {
            NetworkContext.dnsService = new DnsService();
            NetworkContext.dnsService.registerResolver(activity.getFilesDir().getAbsolutePath());
        }
        Request.post().api(ApiProvider.INIT_URL)
                .body(provider.getCommonParams())
                .execute(ConfigModel.class, result -> {
                    if (result.success()) {
                        provider.setConfig(result.data());
                        // Set after setConfig, so isInitialized being true implies the server
                        // config is in place.
                        initialized = true;
                        QuitGame.loadExitPopup();
                    }
                    // Also called on failure, with the request's own code and message.
                    listener.onResult(result.success(), result.code(), result.message());
                });
    }
}
