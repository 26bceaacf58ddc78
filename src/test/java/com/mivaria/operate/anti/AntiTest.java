/*
 * Tests the play-time heartbeat that runs after a minor logs in. Each beat posts token and
 * duration fields to /heartbeat, and the server's answers show up as dialogs with an antiContent
 * view or as toasts. Simulated time moves one second per poll, and beat(n) waits until the server
 * has recorded n beats. The anti and health configs are changed in place on the server's game
 * object, so a change takes effect with the next request. Startup.start begins a new session on
 * the same activity.
 */
package com.mivaria.operate.anti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.SdkTest;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.main.startup.Startup;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import operator.AntiApi;
import operator.OperatorServer;

public class AntiTest extends SdkTest {

    /**
     * The account from anti(), changed by tests to switch verification, adult status or play token
     * on the server.
     */
    private OperatorServer.Account player;

    /** A minor whose platform login is saved, with the game's anti config to change. */
    private JSONObject anti() throws Exception {
        // A verified account whose game info is removed, so login fetches the game account with
        // the platform token.
        player = logIn();
        player.verified = true;
        OperateProvider.getInstance().getUserProvider().setUserInfo(null);
        // Health reports are on, and max_failures starts at 1. Some tests raise it.
        server.games.get(GAME_ID).getJSONObject("health").put("enabled", true).put("max_failures", 1);
        // The live config object, so a test's put changes what the server does from then on.
        return server.games.get(GAME_ID).getJSONObject("anti");
    }

    private void login() {
        initialize();
        // Waits for a successful answer only. A failed login makes await time out.
        AtomicBoolean answered = new AtomicBoolean();
        ApiMain.login(activity, (success, code, message, user) -> answered.set(success));
        await(answered::get);
    }

    private static List<Map<String, String>> beats() {
        // null until the server has received a first heartbeat.
        return server.received.get("/heartbeat");
    }

    /** Runs the clock a second at a time until the server has had n heartbeats. */
    private static Map<String, String> beat(int n) {
        await(() -> {
            // Each poll advances the looper by one simulated second, so heartbeat timers fire.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return beats() != null && beats().size() >= n;
        });
        // n counts from 1, so the nth beat is at index n - 1.
        return beats().get(n - 1);
    }

    /** Waits for the dialog whose text holds the words, and clicks its button. */
    private static void click(String words, String button) {
        // The wait matches any text that contains the words, so a short fragment is enough.
        await(() -> shown().contains(words));
        ShadowDialog.getLatestDialog().findViewById(Res.id(button)).performClick();
    }

    private static String shown() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only anti dialogs have antiContent. Any other dialog, or none showing, gives "".
        TextView content = d == null || !d.isShowing() ? null : d.findViewById(Res.id("antiContent"));
        return content == null ? "" : content.getText().toString();
    }

    @Test
    public void loginStartsTheHeartbeatAndItsAnswersShow() throws Exception {
        anti();
        login();
        // The first beat has no token yet.
        assertEquals("", beat(1).get("token"));
        click("may play 60 min a day", "positiveBtn");
        assertEquals("60 min left today", ShadowToast.getTextOfLatestToast());
        Map<String, String> second = beat(2);
        // The second beat carries the token given in the first answer, and 60 seconds of play.
        assertNotEquals("", second.get("token"));
        assertEquals("60", second.get("duration"));
    }

    @Test
    public void aPeriodicAnswersIntervalTakesEffectWhenItArrives() throws Exception {
        anti().put("minor_seconds", 150);
        login();
        click("may play", "positiveBtn");
        beat(3);
        // the answer at 120 s leaves 29 s: the next beat is at the first tick of that interval
        click("Only 1 min left", "positiveBtn");
        assertEquals("25", beat(4).get("duration"));
    }

    @Test
    public void blockingDialogsLetThePlayerLeave() throws Exception {
        // With 30 seconds left, the first answer already warns of the last minute.
        anti().put("minor_seconds", 30);
        login();
        click("Only 1 min left", "positiveBtn");
        assertEquals("30", beat(2).get("duration"));
        // After the time is spent, the negative button leaves the game.
        click("spent", "negativeBtn");
        assertTrue(activity.isFinishing());
        Startup.start(activity);
        // Starting again shows the blocked message instead of a new session.
        await(() -> shown().equals(Res.getString(Res.string("thee_ope_anti_blocked"))));
    }

    @Test
    public void theUnverifiedAreStoppedAndAStaleTokenDropped() throws Exception {
        anti();
        login();
        click("may play", "positiveBtn");
        // The server's play token changes, so the one the SDK holds goes stale.
        AntiApi.plays.get(player).token = "other";
        beat(2);
        // The beat after the stale answer goes out with an empty token.
        assertEquals("", beat(3).get("token"));
        player.verified = false;
        Startup.start(activity);
        // A player who is no longer verified is stopped at the next start.
        await(() -> shown().equals(Res.getString(Res.string("thee_ope_anti_unverified"))));
    }

    @Test
    public void answersMustBeSignedWithTheSecret() throws Exception {
        JSONObject anti = anti().put("secret", "s").put("sign_required", true);
        initialize();
        // Clearing the secret after initialize means the server's answers no longer match the
        // value in force when the SDK started, so they fail the check.
        anti.put("secret", "");
        Startup.start(activity);
        String error = Res.getString(Res.string("thee_ope_anti_error"));
        await(() -> shown().equals(error));
        await(() -> server.received.containsKey("/game-exception"));
        // The failed check is also reported to the server under this exception name.
        assertEquals("fcm.error.login", server.received.get("/game-exception").get(0).get("name"));
        Dialog unsigned = ShadowDialog.getLatestDialog();
        anti.put("secret", "x");
        click(error, "positiveBtn");
        // A wrong secret again brings up a new error dialog, not the old one.
        await(() -> ShadowDialog.getLatestDialog() != unsigned && shown().equals(error));
        anti.put("secret", "s");
        click(error, "positiveBtn");
        // The secret from initialize makes the answers pass once more.
        await(() -> shown().contains("may play"));
    }

    @Test
    public void failuresCountUpToTheMaximumThenRetriesRunOut() throws Exception {
        anti().put("retry_limit", 1);
        // One retry, and up to two failures before the error takes effect.
        server.games.get(GAME_ID).getJSONObject("health").put("max_failures", 2);
        login();
        click("may play", "positiveBtn");
        // failures makes the server fail that many upcoming requests.
        server.failures.set(1);
        beat(2);
        server.failures.set(1);
        beat(3);
        // the retry's heartbeat fails, and the error's report takes the other failure
        server.failures.set(2);
        click(Res.getString(Res.string("thee_ope_anti_error")), "positiveBtn");
        // After four beats, the error dialog hides its retry button because the retries are used
        // up.
        await(() -> beats().size() == 4 && ShadowDialog.getLatestDialog().findViewById(Res.id("positiveBtn")).getVisibility() == View.GONE);
        // resetSdk does not clear failures, so it is set back to 0 here to keep it from reaching
        // the next test.
        server.failures.set(0);
    }

    @Test
    public void offlineBeatsAreRetriedAndThePlayTimeKeptForTheNextToken() throws Exception {
        anti().put("retry_times", 2).put("retry_delay", 1);
        login();
        click("may play", "positiveBtn");
        ConnectivityManager manager = (ConnectivityManager) AlContext.appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // A null active network makes ConnectivityManager report the device as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        beat(4);
        await(() -> shown().equals(Res.getString(Res.string("thee_ope_anti_error"))));
        // The beat reached through the retries is the last one: no further beat is sent once the
        // error shows.
        assertEquals(4, beats().size());
        int kept = AntiSharedPreferences.getDuration("u1");
        // The play time not yet sent is kept per uid, between 60 and 120 seconds here.
        assertTrue(kept >= 60 && kept < 120);
        shadowOf(manager).setActiveNetworkInfo(online);
        Startup.start(activity);
        await(() -> beats().size() == 6);
        // The session after the restart starts with an empty token and sends the kept time.
        assertEquals("", beats().get(5).get("token"));
        assertEquals(String.valueOf(kept), beats().get(5).get("duration"));
    }

    @Test
    public void returningToTheGameBeatsAgainButNotForAnAdult() throws Exception {
        anti();
        // A controller, so the test can move the activity through pause, stop and start.
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        activity = game.get();
        login();
        beat(1);
        await(() -> shown().contains("may play"));
        // Returning to the game while the first answer's dialog is still open.
        game.pause().stop().start();
        click("may play", "positiveBtn");
        game.pause().stop().start();
        // The return beat reports one second of play.
        assertEquals("1", beat(2).get("duration"));
        // The server now treats the player as an adult.
        player.adult = true;
        game.pause().stop().start();
        beat(3);
        // The adult status arrives before the next return to the game is checked.
        await(AdultStatusProvider::isAdult);
        game.pause().stop().start();
        // For an adult, returning sends no new beat, so the fourth beat is the timer's 60-second
        // one.
        assertEquals("60", beat(4).get("duration"));
    }
}
