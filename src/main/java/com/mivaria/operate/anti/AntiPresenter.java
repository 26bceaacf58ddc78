/*
 * Runs the anti-addiction loop for one logged-in player and turns the server's answers into UI.
 * AntiModel sends the heartbeats, and its callbacks here only update the next interval.
 * AntiForegroundTask ticks, and ActivityLifecycleHandle fires a request each time the activity
 * returns. Every dialog goes through show, which posts to the main thread and replaces the dialog
 * showing. Once stop has run, the stopped flag turns pending posts and bubbles into no-ops.
 */
package com.mivaria.operate.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.widget.TextView;
import android.widget.Toast;

import com.mivaria.operate.anti.entity.AntiEntity;
import com.mivaria.operate.anti.entity.BubbleEntity;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.AbsDialog;
import com.mivaria.operate.support.app.ActionDialog;
import com.mivaria.operate.support.component.ActivityLifecycle;

/**
 * The anti-addiction system of a logged-in player: the heartbeat at the start, one at each
 * interval and one when the game comes back to the front, and the dialogs and bubbles its
 * answers ask for.
 */
public class AntiPresenter {

    private final Activity activity;
    private final AntiModel model = new AntiModel(this);
    private final AntiForegroundTask task = new AntiForegroundTask(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ActivityLifecycle lifecycle;
    private ActionDialog dialog;
    /**
     * Style of the latest dialog, reused for the bubble that is released when a dialog is
     * confirmed.
     */
    private int tipStyle;
    /**
     * Counts retry presses for the life of this presenter. Startup builds a new presenter at each
     * login, which restarts the count at 0.
     */
    private int retries;
    /**
     * The last value the task reported. It starts at 0.
     */
    private long lastActive;
    private boolean stopped;

    public AntiPresenter(Activity activity) {
        this.activity = activity;
    }

    public void start() {
        model.start(result -> applyInterval());
        task.start(result -> {
            applyInterval();
            model.listener = answer -> applyInterval();
            // Sends only the growth since the previous tick. Task values 120 and then 180 send 120
            // and then 60; the first is sent in full because lastActive starts at 0.
            model.sendHeartbeat(result.data() - lastActive);
            lastActive = result.data();
        });
        lifecycle = new ActivityLifecycleHandle().register(this, back -> model.request(result -> applyInterval()));
    }

    public void stop() {
        // Set first so that shows already posted to the handler return without building a dialog.
        stopped = true;
        task.stop();
        activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycle);
        dismiss();
    }

    /**
     * The seconds to the next heartbeat, where the last answer gave them.
     */
    private void applyInterval() {
        // A value of 0, or -1 when the answer gave none, leaves the task's current interval in
        // place.
        if (model.getRetryInterval() > 0) {
            task.setInterval(model.getRetryInterval());
        }
    }

    public boolean isShowing() {
        return null != dialog && dialog.isShowing();
    }

    public void setLevel(int level) {
        AdultStatusProvider.setLevel(level);
    }

    public void dismiss() {
        if (null != dialog) {
            dialog.dismiss();
        }
    }

    public void onUnauthenticated() {
        // Blocking before the dialog shows means a later confirmed dialog will release the
        // held-back bubble.
        model.setBlocked(true);
        show(string("thee_ope_anti_title"), string("thee_ope_anti_unverified"), string("thee_ope_anti_quit"), null, null);
    }

    public void showBlocked() {
        show(string("thee_ope_anti_title"), string("thee_ope_anti_blocked"), string("thee_ope_anti_quit"), null, null);
    }

    public void showBubble(BubbleEntity bubble, int tipStyle) {
        if (!stopped) {
            // Bubbles are dropped once the presenter has stopped.
            Toast.makeText(activity, text(bubble.getContent(), tipStyle), Toast.LENGTH_LONG).show();
        }
    }

    public void showDialog(AntiEntity.Tip entity, int tipStyle) {
        showDialog(entity, null, tipStyle);
    }

    /**
     * Shows the entity's dialog, or the warning where there is none. Continuing shows the bubble
     * held back while the player was blocked.
     */
    public void showDialog(AntiEntity.Tip entity, AntiEntity.Tip warning, int tipStyle) {
        AntiEntity.Tip tip = null == entity ? warning : entity;
        // The click listener reads the field when it runs, so the style of the most recent
        // showDialog call wins.
        this.tipStyle = tipStyle;
        show(tip.title, text(tip.content, tipStyle), tip.quit, tip.confirm, (d, which) -> {
            d.dismiss();
            // Only the first confirm after a block releases the bubble. It is cleared before it
            // shows, so it cannot show twice.
            if (model.isBlocked()) {
                model.setBlocked(false);
                BubbleEntity bubble = model.getBubble();
                model.clearBubble();
                if (null != bubble) {
                    showBubble(bubble, this.tipStyle);
                }
            }
        });
    }

    /**
     * The heartbeat failed: the player may quit, or retry while the answers' retry limit allows.
     */
    public void showError(boolean retry, long duration) {
        // A limit of -1 means no limit. With a limit of 2, the retry button appears for retries 0
        // and 1 and is gone after the second press.
        boolean more = model.getRetryLimit() < 0 || retries < model.getRetryLimit();
        show(string("thee_ope_anti_title"), string("thee_ope_anti_error"), string("thee_ope_anti_quit"),
                more ? string("thee_ope_anti_retry") : null, (d, which) -> {
                    // Counted before retryLogin, so the next error dialog sees the new total.
                    retries++;
                    model.retryLogin(d, retry, duration);
                });
    }

    /**
     * Shows once the answer that asks for it is handled, so that AntiModel's dismiss of the dialogs
     * before it leaves it standing; it takes the place of the dialog showing.
     */
    private void show(String title, CharSequence content, String quit, String confirm, DialogInterface.OnClickListener onConfirm) {
        handler.post(() -> {
            if (stopped) {
                return;
            }
            // Dismissing inside the post keeps at most one of this presenter's dialogs on screen.
            dismiss();
            // Quit always ends the game through ApiMain. The positive button gets the caller's
            // text and listener, and either may be null.
            AbsDialog.Builder builder = new AbsDialog.Builder()
                    .width(Res.dimen("thee_dialog_width_304"))
                    .theme(Res.style("thee.Operate.Theme.Dialog.Content.Translucent"))
                    .layout(Res.layout("thee_ope_anti_dialog"))
                    .negativeButton(quit, (d, which) -> ApiMain.exitGame(activity))
                    .positiveButton(confirm, onConfirm);
            dialog = new ActionDialog(activity, builder) {
                @Override
                protected void onCreate(Bundle savedInstanceState, Dialog d) {
                    super.onCreate(savedInstanceState, d);
                    ((TextView) d.findViewById(Res.id("antiTitle"))).setText(title);
                    ((TextView) d.findViewById(Res.id("antiContent"))).setText(content);
                }
            };
            dialog.show();
        });
    }

    private static CharSequence text(String content, int tipStyle) {
        // Only style 1 is parsed as HTML; every other style shows the text as it is.
        return tipStyle == 1 ? Html.fromHtml(content, Html.FROM_HTML_MODE_COMPACT) : content;
    }

    private static String string(String name) {
        return Res.getString(Res.string(name));
    }
}
