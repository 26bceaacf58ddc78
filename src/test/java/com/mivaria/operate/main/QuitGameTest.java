/*
 * Checks the exit dialog that ApiMain.quitGame shows: its button texts, and what each button and
 * the content view do. These come either from the popup the server returns for /game-exitPopup or,
 * without one, from the built-in resource texts. Each test waits until QuitGame has loaded its
 * data, opens the dialog through showExitDialog, and clicks views found by resource name. It then
 * reads the quit callback, the next started activity, and the last /game-event report the server
 * recorded. A kill_process button must end the game; dismiss and the other funcs keep it running.
 */
package com.mivaria.operate.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.widget.TextView;

import com.mivaria.operate.SdkTest;
import com.mivaria.operate.action.VendingAppAction;
import com.mivaria.operate.support.Res;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class QuitGameTest extends SdkTest {

    /**
     * Last value quitGame passed to its callback: false when the player stays, true when the game
     * ends, null before any answer.
     */
    private final AtomicReference<Boolean> quit = new AtomicReference<>();

    private Dialog showExitDialog() {
        // Reset so a value left by an earlier dialog is not mistaken for this one's answer.
        quit.set(null);
        ApiMain.quitGame(activity, quit::set);
        // The dialog may be shown after quitGame returns, so the test waits until the latest
        // dialog is both present and showing.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static TextView button(Dialog dialog, String id) {
        // Res.id turns a resource name into its id, so the test finds buttons by the same names
        // the layout uses.
        return dialog.findViewById(Res.id(id));
    }

    private Map<String, String> lastExitReport() {
        await(() -> server.received.containsKey("/game-event"));
        // Each click adds a report, so the latest one belongs to the last action; the await only
        // makes sure at least one exists.
        return server.received.get("/game-event").get(server.received.get("/game-event").size() - 1);
    }

    @Test
    public void serverPopupButtonsDismissOrEndTheGame() throws Exception {
        // The asserts below show that left_button fills negativeBtn and right_button fills
        // positiveBtn, so Stay with dismiss sits on positiveBtn.
        server.exitPopups.put(GAME_ID, new JSONObject("{id: 'p1', title: 'Bye',"
                + " left_button: {name: 'Leave', func: 'kill_process'}, right_button: {name: 'Stay', func: 'dismiss'}}"));
        initialize();
        // Uses a non-null icon path as the sign that the server's popup has loaded, so the dialog
        // opens with the popup's texts and not the defaults.
        await(() -> QuitGame.getIconPath() != null);

        Dialog dialog = showExitDialog();
        assertEquals("Leave", button(dialog, "negativeBtn").getText().toString());
        button(dialog, "positiveBtn").performClick();
        // Dismiss keeps the game and reports close_dialog together with the popup's id p1.
        assertEquals(false, quit.get());
        Map<String, String> report = lastExitReport();
        assertEquals("close_dialog", report.get("result"));
        assertEquals("p1", report.get("popup_id"));

        // Opens a fresh dialog, since the first one was dismissed.
        dialog = showExitDialog();
        button(dialog, "negativeBtn").performClick();
        // The 600 ms idle lets kill_process finish before its effects are read: the callback gets
        // true, the activity is finishing, and ShadowProcess records a kill of this process.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(true, quit.get());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void vendingFuncRunsTheServersAction() throws Exception {
        // The right button's func is neither kill_process nor dismiss and carries its own enter
        // uri, with id=8, while the popup's enter uri has id=7.
        server.exitPopups.put(GAME_ID, new JSONObject("{id: 'p2', enter: {uri: 'vending://detail?id=7'},"
                + " left_button: {name: 'Quit', func: 'kill_process'},"
                + " right_button: {name: 'Get', func: '3387APP', enter: {uri: 'vending://detail?id=8', payload: {}}}}"));
        initialize();
        await(() -> QuitGame.getQuitGameModel() != null);

        // Only the id=8 uri is given an activity to resolve to; the popup's id=7 uri stays
        // unresolvable.
        Intent target = new Intent(Intent.ACTION_VIEW, Uri.parse("vending://detail?id=8"));
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.brinonix.vending";
        app.activityInfo.name = "Detail";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(target, app);

        // The click must start the button's own uri, not the popup's, with a payload extra naming
        // the button, and report the click as right_button.
        button(showExitDialog(), "positiveBtn").performClick();
        assertEquals(false, quit.get());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("vending://detail?id=8", intent.getDataString());
        assertTrue(intent.getStringExtra("payload").contains("exit_pop_btn?name=Get"));
        assertEquals("right_button", lastExitReport().get("click"));

        // A single ACTION_UP at 0,0 stands in for a tap on the content view.
        showExitDialog().findViewById(Res.id("contentView")).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // With nothing registered for the id=7 uri, the test expects the tap to open
        // VendingAppAction.DOWNLOAD_URL instead.
        assertEquals(VendingAppAction.DOWNLOAD_URL, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutPopupTheResourcesTextsAndVendingAppShow() {
        initialize();
        // No popup was put in exitPopups for this game, so once the /game-exitPopup request has
        // been seen, the dialog shows its resource texts.
        await(() -> server.received.containsKey("/game-exitPopup"));

        Dialog dialog = showExitDialog();
        assertEquals("Quit", button(dialog, "negativeBtn").getText().toString());
        assertEquals("More games", button(dialog, "positiveBtn").getText().toString());

        dialog.findViewById(Res.id("contentView")).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        // A banner tap must start some activity and be reported as click banner.
        assertEquals("banner", lastExitReport().get("click"));

        button(dialog, "positiveBtn").performClick();
        assertEquals(false, quit.get());
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        // The jump_to_vending result may be reported after the click returns, so the test polls
        // the latest report for it.
        await(() -> "jump_to_vending".equals(lastExitReport().get("result")));
    }
}
