/*
 * Sends heartbeat requests carrying uid, token and played duration, then checks each reply for an
 * offline device, an empty body and an MD5 signature before parseResponse turns it into presenter
 * actions. parseResponse stores the session token and retry settings and shows dialogs, bubbles or
 * a block. It then hands the result once to the pending listener. token, blocked, retryCount and
 * failCount persist across calls, so start or request must set a listener before each request
 * whose result is wanted.
 */
package com.mivaria.operate.anti;

import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;

import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.anti.entity.AntiEntity;
import com.mivaria.operate.anti.entity.BubbleEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.report.OpeExpReport;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.Response;
import com.mivaria.operate.support.security.Sign;

import org.json.JSONObject;

public class AntiModel {
    public AlListener<AntiEntity> listener;
    public int retryInterval = -1;
    public int retryLimit = -1;
    public final AntiPresenter presenter;
    /**
     * Set by any shown dialog, a 401 reply or a reported error, and cleared only through
     * setBlocked. handleEntity reads it to hold back bubbles on retry requests.
     */
    public boolean blocked;
    public static final String HEARTBEAT_URL = "https://api.anti.example/heartbeat";
    public int retryCount;
    /**
     * Grows up to health.maxFailures and stays there. Only handleError resets it, when health
     * checks are off or the user is an adult.
     */
    public int failCount;
    /**
     * Session token sent with non-retry heartbeats. Empty means no session yet, which
     * parseResponse uses to decide whether to report stored seconds.
     */
    public String token;
    public BubbleEntity bubble;

    public AntiModel(AntiPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Starts a fresh session: the token is emptied and the first heartbeat is a retry request with
     * duration 1.
     */
    public void start(AlListener<AntiEntity> listener) {
        clearToken();
        this.listener = listener;
        requestHeartbeat(true, 1L);
    }

    public final void clearToken() {
        token = "";
    }

    public void request(AlListener<AntiEntity> listener) {
        this.listener = listener;
        requestHeartbeat(false, 1L);
    }

    public void clearBubble() {
        bubble = null;
    }

    public BubbleEntity getBubble() {
        return bubble;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public boolean isBlocked() {
        return blocked;
    }

    public int getRetryLimit() {
        return retryLimit;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public void sendHeartbeat(long duration) {
        requestHeartbeat(false, duration);
    }

    /**
     * Only a successful Retry.login continues. An empty uid afterwards dismisses the dialog;
     * otherwise the heartbeat is resent with the same flag and duration.
     */
    public void retryLogin(DialogInterface dialog, boolean retry, long duration) {
        Retry.login(result -> {
            if (result.success()) {
                if (TextUtils.isEmpty(getProvider().getAccount().getLoginEntity().getUid())) {
                    dialog.dismiss();
                } else {
                    requestHeartbeat(retry, duration);
                }
            }
        });
    }

    public final synchronized void requestHeartbeat(boolean retry, long duration) {
        LoginEntity entity = getProvider().getAccount().getLoginEntity();
        // Retry requests always send an empty token even when one is stored. uid and access_token
        // are read from the login entity at send time.
        Request.get().api(HEARTBEAT_URL)
                .params("token", retry ? "" : token)
                .params("env", "1")
                .params("channel", OperateProvider.getInstance().getChannel())
                .params("runtime", "1")
                .params("gid", TheeOperate.getOptions().getGameId())
                .params("uid", entity.getUid())
                .params("duration", String.valueOf(duration))
                .params("version", "2")
                .params("sdk_version", OperateProvider.getSdkVersion())
                .params("ptid", getProvider().getConfig().anti.ptid)
                .params("rich_text_tip", "1")
                .params("device_model", getProvider().getDeviceModel())
                .params("access_token", entity.getToken())
                .execute(result -> {
                    // The network check runs before the result is examined. While offline, the
                    // listener gets an empty AntiEntity at once. Because notifyListener then drops
                    // the listener, a delayed retry reports to nobody unless a new one is set.
                    if (retryIfOffline(retry, duration)) {
                        notifyListener(result.code(), result.success(), result.message(), new AntiEntity());
                        return;
                    }
                    Response response = result.data();
                    if (null == response) {
                        handleError(retry, "fcm.error.retry.times", null, duration);
                        notifyListener(result.code(), result.success(), result.message(), new AntiEntity());
                        return;
                    }
                    JSONObject json = response.json();
                    if (null == json) {
                        handleError(retry, "fcm.error.retry.times", null, duration);
                        notifyListener(result.code(), result.success(), result.message(), new AntiEntity());
                        return;
                    }
                    if (TextUtils.isEmpty(json.optString("sign"))) {
                        handleResponse(json, retry, duration);
                    } else {
                        verifySignature(json, retry, duration);
                    }
                });
    }

    /**
     * The digest is MD5 of the JSON text without its sign field, followed by the configured
     * secret. The field is removed from json itself, so parseResponse sees the object without it.
     * A mismatch fails with code 3 unless the reply carries its own code.
     */
    public final void verifySignature(JSONObject json, boolean retry, long duration) {
        String sign = json.optString("sign");
        //验证签名
        json.remove("sign");
        String signedText = json + getProvider().getConfig().anti.secret;
        if (sign.equals(Sign.md5(signedText))) {
            parseResponse(json, retry);
        } else {
            String msg = "sign is:" + sign + ";signJson is:" + json;
            handleError(retry, "fcm.error.sign", msg, duration);
            notifyListener(json.optInt("code", 3), false, msg, new AntiEntity());
        }
    }

    public final void handleResponse(JSONObject json, boolean retry, long duration) {
        if (getProvider().getConfig().anti.signRequired) {
            handleError(retry, "fcm.error.sign", "sign is empty", duration);
            notifyListener(json.optInt("code", 3), false, "sign is empty", new AntiEntity());
        } else {
            parseResponse(json, retry);
        }
    }

    /**
     * code defaults to 3 and message to "success". Every reply reaching here is passed on with
     * success true, whatever its code.
     */
    public final void parseResponse(JSONObject json, boolean retry) {
        AntiEntity antiEntity = new AntiEntity();
        JSONObject jsonResult = json.optJSONObject("result");
        int code = json.optInt("code", 3);
        String message = json.optString("message", "success");

        antiEntity.parse(jsonResult);
        retryInterval = antiEntity.getRetryInterval();
        retryLimit = antiEntity.getRetryLimit();
        String uid = getProvider().getAccount().getLoginEntity().getUid();
        String token = antiEntity.getToken();
        // A new token replacing an empty one marks a fresh session, so seconds still stored for
        // the uid are first sent through reportDuration.
        if (!TextUtils.isEmpty(token)) {
            int count = AntiSharedPreferences.getDuration(uid);
            if (TextUtils.isEmpty(this.token) && count > 0) {
                reportDuration(count, uid);
            }
            this.token = token;
        }
        int level = antiEntity.getLevel();
        if (level > 0) {
            presenter.setLevel(level);
        }
        // Unlisted codes change nothing here. 402 empties the token so the next non-retry
        // heartbeat goes without one.
        switch (code) {
            case 100:
                presenter.dismiss();
                presenter.onUnauthenticated();
                break;
            case 200:
                presenter.dismiss();
                break;
            case 201:
            case 202:
            case 203:
                handleEntity(antiEntity, retry);
                break;
            case 401:
                blocked = true;
                presenter.showBlocked();
                break;
            case 402:
                clearToken();
                break;
        }
        // Stored seconds are zeroed after every parsed reply, whatever the code.
        AntiSharedPreferences.setDuration(uid, 0);
        notifyListener(code, true, message, antiEntity);
    }

    /**
     * blocked may have just been set by dispatchEntity, so any dialog shown on a retry request
     * causes the bubble to be stored instead of displayed.
     */
    public final void handleEntity(AntiEntity antiEntity, boolean retry) {
        dispatchEntity(antiEntity);
        if (null == antiEntity.getNoticeDialog()) {
            presenter.dismiss();
        }
        //阻拦后,无需显示(公告窗/气泡窗)
        if (blocked && retry) {
            bubble = antiEntity.getBubble();
        } else {
            if (null != antiEntity.getBubble()) {
                presenter.showBubble(antiEntity.getBubble(), antiEntity.getTipStyle());
            }
        }
    }

    /**
     * Shows at most one dialog, in the order limit, warning, advice, remind, notice, and whichever
     * is shown sets blocked. The warning dialog uses the three-argument showDialog with a null
     * first argument.
     */
    public final void dispatchEntity(AntiEntity antiEntity) {
        if (null != antiEntity.getLimitDialog()) {
            blocked = true;
            presenter.showDialog(antiEntity.getLimitDialog(), antiEntity.getTipStyle());
        } else if (null != antiEntity.getWarningDialog()) {
            blocked = true;
            presenter.showDialog(null, antiEntity.getWarningDialog(), antiEntity.getTipStyle());
        } else if (null != antiEntity.getAdviceDialog()) {
            blocked = true;
            presenter.showDialog(antiEntity.getAdviceDialog(), antiEntity.getTipStyle());
        } else if (null != antiEntity.getRemindDialog()) {
            blocked = true;
            presenter.showDialog(antiEntity.getRemindDialog(), antiEntity.getTipStyle());
        } else if (null != antiEntity.getNoticeDialog()) {
            blocked = true;
            presenter.showDialog(antiEntity.getNoticeDialog(), antiEntity.getTipStyle());
        }
    }

    /**
     * One-shot: the listener is dropped after the call, so later results are lost until start or
     * request stores another.
     */
    public final void notifyListener(int code, boolean success, String message, AntiEntity entity) {
        if (null != this.listener) {
            this.listener.onFinished(new AlResult<>(code, success, message, entity));
            this.listener = null;
        }
    }

    /**
     * Returns true whenever the device is offline, retries are configured and the user is not an
     * adult. With retryTimes 3, offline replies 1 to 3 each schedule a heartbeat after retryDelay
     * seconds. The 4th and later go to handleError with a null code, so nothing is reported. The
     * no-argument Handler needs a Looper on the calling thread.
     */
    public final boolean retryIfOffline(boolean retry, long duration) {
        if (Device.noAvailableNetwork()
                && getProvider().getConfig().anti.retryTimes > 0
                && !AdultStatusProvider.isAdult()) {
            retryCount++;
            if (retryCount > getProvider().getConfig().anti.retryTimes) {
                if (!AdultStatusProvider.isAdult()) {
                    handleError(retry, null, null, duration);
                }
            } else {
                //延迟重试
                new Handler().postDelayed(() -> requestHeartbeat(retry, duration),
                        getProvider().getConfig().anti.retryDelay * 1000L);
            }
            return true;
        }
        retryCount = 0;
        return false;
    }

    /**
     * With maxFailures 3, the first two non-retry failures stay silent and the third shows the
     * error. Because failCount then stays at 3, every later failure shows it again. A retry
     * request shows it on its first failure.
     */
    public final void handleError(boolean retry, String code, String msg, long duration) {
        ConfigModel.Health health = OperateProvider.getInstance().getConfig().health;
        if (health.enabled && !AdultStatusProvider.isAdult()) {
            if (failCount < getProvider().getConfig().health.maxFailures) {
                failCount++;
            }
            if (retry || failCount == health.maxFailures) {
                blocked = true;
                presenter.showError(retry, duration);
                reportError(retry, code, msg);
            }
        } else {
            failCount = 0;
        }
    }

    /**
     * A null code sends nothing. Retry failures are always named fcm.error.login, and sign
     * failures carry the mismatch text.
     */
    public final void reportError(boolean retry, String code, String msg) {
        if (null == code) {
            return;
        }
        OpeExpReport report = new OpeExpReport();
        report.setName(retry ? "fcm.error.login" : code);
        if (code.equals("fcm.error.sign")) {
            report.put("signDescription", msg);
        }
        report.send();
    }

    /**
     * Sends the stored seconds in a separate heartbeat with an empty token and fewer parameters.
     * Its reply is not parsed, and the uid argument only selects which stored count is zeroed once
     * the request completes.
     */
    public final void reportDuration(int duration, String uid) {
        LoginEntity entity = getProvider().getAccount().getLoginEntity();
        Request.get().api(HEARTBEAT_URL)
                .params("token", "")
                .params("env", "1")
                .params("runtime", "1")
                .params("gid", TheeOperate.getOptions().getGameId())
                .params("uid", entity.getUid())
                .params("duration", String.valueOf(duration))
                .params("version", "2")
                .params("sdk_version", OperateProvider.getSdkVersion())
                .params("ptid", getProvider().getConfig().anti.ptid)
                .params("access_token", entity.getToken())
                .execute(AntiEntity.class, result -> AntiSharedPreferences.setDuration(uid, 0));
    }

    public final OperateProvider getProvider() {
        return OperateProvider.getInstance();
    }
}
