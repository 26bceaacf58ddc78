/*
 * A process-wide singleton that the SDK reads for the game's activity, the current config, the two
 * user holders and the session; it also builds the parameters common to every request.
 * getUserProvider and getAccount return the same UserProvider, and getSession, getSessionState and
 * getTracker return the same Session, so state set through one is seen through the others. The
 * agreement flag lives in its own private preferences file and lasts across restarts.
 */
package com.mivaria.operate.provider;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.account.userinfo.UserTemporarilyProvider;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.ChainedMap;

/**
 * Holds the SDK's state: the game's activity, its configuration, the user and the session.
 */
public class OperateProvider {

    public static final String TAG = "TheeOperate";

    /**
     * Sent as sdk_version in every request's common parameters.
     */
    private static final String SDK_VERSION = "1.0.0";

    private static final String PREFERENCES = "thee_operate";

    private static final OperateProvider INSTANCE = new OperateProvider();

    private Activity activity;
    /**
     * Starts as an empty ConfigModel, so before init succeeds the flags read false and the anti
     * and health fields hold their defaults.
     */
    private ConfigModel config = new ConfigModel();
    private final UserProvider userProvider = new UserProvider();
    private final UserTemporarilyProvider userTemporarilyProvider = new UserTemporarilyProvider();
    private final Session session = new Session();

    public static OperateProvider getInstance() {
        return INSTANCE;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public ConfigModel getConfig() {
        return config;
    }

    public void setConfig(ConfigModel config) {
        // Replaced as a whole object; callers holding the old config keep seeing the old values.
        this.config = config;
    }

    public UserProvider getUserProvider() {
        return userProvider;
    }

    public UserProvider getAccount() {
        return userProvider;
    }

    public UserTemporarilyProvider getUserTemporarilyProvider() {
        return userTemporarilyProvider;
    }

    public Session getSession() {
        return session;
    }

    public Session getSessionState() {
        return session;
    }

    public Session getTracker() {
        return session;
    }

    public String getChannel() {
        // Reads TheeOperate's options, so initialize must have set them first.
        return TheeOperate.getOptions().getChannel();
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * The parameters every request to the game API carries.
     */
    public ChainedMap<String, String> getCommonParams() {
        // Built fresh on each call, so uid and token reflect the login at that moment. Like
        // getChannel, it requires the options that initialize sets.
        return new ChainedMap<String, String>()
                .put("gid", TheeOperate.getOptions().getGameId())
                .put("channel", getChannel())
                .put("sdk_version", SDK_VERSION)
                .put("device_model", getDeviceModel())
                .put("uid", userProvider.getLoginEntity().getUid())
                .put("token", userProvider.getLoginEntity().getToken());
    }

    public boolean isProtocolRequired() {
        return config.protocolRequired;
    }

    /**
     * @return true until the player agrees to the agreement on this device.
     */
    public boolean shouldShowProtocol() {
        // A device that never agreed, or whose app data was cleared, has no stored flag and so
        // reads false.
        return !preferences().getBoolean("protocol_agreed", false);
    }

    public void agreeProtocol() {
        // apply writes to disk asynchronously, but the preferences in memory read true at once.
        preferences().edit().putBoolean("protocol_agreed", true).apply();
    }

    private SharedPreferences preferences() {
        return AlContext.appContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
