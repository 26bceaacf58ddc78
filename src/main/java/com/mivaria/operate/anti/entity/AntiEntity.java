/*
 * Parses the heartbeat response into fields the anti-addiction code reads. Success depends on the
 * body's code, not on the HTTP status. Parsing is lenient: missing numbers fall back to -1 or 0,
 * missing strings to empty, and missing dialogs and the bubble to null. Callers must therefore
 * check the Tip and bubble getters for null.
 */
package com.mivaria.operate.anti.entity;

import com.mivaria.operate.support.network.ResponseModel;

import org.json.JSONObject;

/**
 * The heartbeat's answer: the token for the next heartbeat, the player's level, the dialogs and
 * the bubble to show (tipStyle 1: their texts are HTML), and the seconds to the next heartbeat
 * and the retries the error dialog offers (-1: not given).
 */
public class AntiEntity implements ResponseModel {

    private int retryInterval = -1;
    private int retryLimit = -1;
    private String token = "";
    private int level;
    private int tipStyle;
    private Tip noticeDialog, limitDialog, warningDialog, adviceDialog, remindDialog;
    private BubbleEntity bubble;

    @Override
    public boolean isSuccess(int responseCode, JSONObject json) {
        // A missing code counts as 400, so a body without one fails. Codes 0 or 200 succeed, and
        // 400 and above fail. responseCode is not consulted.
        return json.optInt("code", 400) < 400;
    }

    @Override
    public void parse(JSONObject json) {
        // A null body leaves every field at its default: the intervals at -1, level and tipStyle
        // at 0, the token empty, and the dialogs and bubble null.
        if (null == json) {
            return;
        }
        // AntiPresenter keeps its current interval when this reads -1, and it offers retries
        // without limit when the limit reads -1.
        retryInterval = json.optInt("retry_interval", -1);
        retryLimit = json.optInt("retry_limit", -1);
        token = json.optString("token");
        // A missing level reads as 0, the unknown level.
        level = json.optInt("level");
        tipStyle = json.optInt("tip_style");
        noticeDialog = Tip.from(json.optJSONObject("notice_dialog"));
        limitDialog = Tip.from(json.optJSONObject("limit_dialog"));
        warningDialog = Tip.from(json.optJSONObject("warning_dialog"));
        adviceDialog = Tip.from(json.optJSONObject("advice_dialog"));
        remindDialog = Tip.from(json.optJSONObject("remind_dialog"));
        JSONObject b = json.optJSONObject("bubble");
        // A bubble object without content yields a bubble whose content is an empty string.
        bubble = null == b ? null : new BubbleEntity(b.optString("content"));
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public int getRetryLimit() {
        return retryLimit;
    }

    public String getToken() {
        return token;
    }

    public int getLevel() {
        return level;
    }

    public int getTipStyle() {
        return tipStyle;
    }

    public Tip getNoticeDialog() {
        return noticeDialog;
    }

    public Tip getLimitDialog() {
        return limitDialog;
    }

    public Tip getWarningDialog() {
        return warningDialog;
    }

    public Tip getAdviceDialog() {
        return adviceDialog;
    }

    public Tip getRemindDialog() {
        return remindDialog;
    }

    public BubbleEntity getBubble() {
        return bubble;
    }

    /**
     * A dialog's texts: a button without text is not offered; without "confirm" the player can
     * only quit the game.
     */
    public static class Tip {
        public String title, content, confirm, quit;

        static Tip from(JSONObject json) {
            if (null == json) {
                return null;
            }
            Tip tip = new Tip();
            // A missing title or content becomes an empty string.
            tip.title = json.optString("title");
            tip.content = json.optString("content");
            // The fallback is null here, unlike for title and content, so a missing button stays
            // distinct from one with empty text.
            tip.confirm = json.optString("confirm", null);
            tip.quit = json.optString("quit", null);
            return tip;
        }
    }
}
