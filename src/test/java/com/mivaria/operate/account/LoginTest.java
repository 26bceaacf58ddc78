/*
 * Drives the SDK's login flow end to end. ApiMain.login is called on the test activity, and each
 * answer is recorded as code, account and token. The tests then fill and click the login dialog
 * through its resource ids, wait for toasts, and check the server's account table and event log.
 * restart models a new game start by dropping the in-memory player but keeping the saved login, so
 * later calls test how that saved login is checked against the server. The tests seen here assert
 * code 0 for success, 1 for cancel or rejection, and 2 for a login call made while another is
 * open.
 */
package com.mivaria.operate.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.mivaria.operate.SdkTest;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.main.startup.Startup;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.NetworkContext;
import com.mivaria.operate.support.persist.SdkSerialize;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import carrier.Carrier;
import operator.AccountApi;
import operator.OperatorServer.Account;

public class LoginTest extends SdkTest {

    /**
     * One entry per login callback, in arrival order, each holding the code, account and token.
     */
    private final List<Object[]> answers = new ArrayList<>();

    @Test
    public void mobileLoginWithSmsCode() {
        initialize();
        login();
        Dialog d = awaitDialog("loginBtn");
        // The game has no quick_login_key, so the one-key button is hidden.
        assertEquals(View.GONE, d.findViewById(Res.id("quickLoginBtn")).getVisibility());
        fill(d, "mobileEt", "13800001234");
        click(d, "sendCodeBtn");
        awaitToast("The code was sent");
        fill(d, "codeEt", "wrong");
        click(d, "loginBtn");
        // A wrong code keeps the dialog open and sends no answer to the game.
        awaitToast("The code is wrong");
        assertTrue(d.isShowing());
        assertTrue(answers.isEmpty());

        // AccountApi.smsCode gives the code the server expects for this number.
        fill(d, "codeEt", AccountApi.smsCode("13800001234"));
        click(d, "loginBtn");
        await(() -> answers.size() == 1);
        // The server stores the new account under the mobile number with an "m-" prefix.
        Account a = server.accounts.get("m-13800001234");
        assertArrayEquals(new Object[]{0, a.account, a.gameToken}, answers.get(0));
        assertFalse(d.isShowing());
        assertEquals(a.gameToken, ApiMain.getCurrentUser().getToken());
        // The login is also reported to the server as a login_success game event.
        await(() -> server.received.containsKey("/game-event")
                && server.received.get("/game-event").stream().anyMatch(p -> "login_success".equals(p.get("event"))));

        login();
        // No await is needed: the second login answers with the user already in memory, within the
        // single idle in login().
        assertArrayEquals(new Object[]{0, a.account, a.gameToken}, answers.get(1));
    }

    @Test
    public void oneKeyLoginOnTheDevicesNumber() throws Exception {
        server.games.get(GAME_ID).put("quick_login_key", "key");
        // Both a quick login key and a carrier number are needed before the one-key button shows.
        Carrier.setNumber("13900005678");
        initialize();
        login();
        Dialog d = awaitDialog("quickLoginBtn");
        // The number is shown masked, with its middle four digits hidden: 13900005678 becomes
        // 139****5678.
        assertEquals("One-key login with 139****5678", text(d, "quickLoginBtn"));
        click(d, "quickLoginBtn");
        await(() -> answers.size() == 1);
        assertEquals(server.accounts.get("m-13900005678").account, answers.get(0)[1]);
        // The first one-key login for a number creates the account, so the saved login is marked
        // as a register.
        assertTrue(OperateProvider.getInstance().getUserProvider().getLoginEntity().isRegister());
    }

    @Test
    public void dialogWithoutNumberCancelsAndDismisses() throws Exception {
        server.games.get(GAME_ID).put("quick_login_key", "key");
        initialize();
        login();
        Dialog d = awaitDialog("quickLoginBtn");
        // With the key but no carrier number, the button stays hidden.
        assertEquals(View.GONE, d.findViewById(Res.id("quickLoginBtn")).getVisibility());
        login();
        // The second call is answered at once with code 2, while the first dialog stays open and
        // its caller still waits.
        assertEquals(2, answers.get(0)[0]);
        d.cancel();
        await(() -> answers.size() == 2);
        // Cancelling the dialog answers the first call with code 1.
        assertEquals(1, answers.get(1)[0]);

        login();
        awaitDialog("loginBtn");
        // Closing the dialog from code also answers with code 1.
        ApiAccount.dismissLogin();
        await(() -> answers.size() == 3);
        assertEquals(1, answers.get(2)[0]);
    }

    @Test
    public void refusingTheAgreementEndsTheGame() throws Exception {
        server.games.get(GAME_ID).put("protocol_required", true);
        initialize();
        login();
        // Refusing the agreement finishes the activity and kills the process.
        click(awaitDialog("negativeBtn"), "negativeBtn");
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void savedLoginIsCheckedAtTheNextStart() throws Exception {
        server.games.get(GAME_ID).put("protocol_required", true);
        initialize();
        login();
        // Agreeing leads on to the normal login dialog.
        click(awaitDialog("positiveBtn"), "positiveBtn");
        mobileLogin("13700000001");
        Account a = server.accounts.get("m-13700000001");

        restart();
        login();
        await(() -> answers.size() == 2);
        // After the restart, the saved login is checked with the server and answered without a
        // dialog.
        assertArrayEquals(new Object[]{0, a.account, a.gameToken}, answers.get(1));

        restart();
        // The server no longer accepts the saved token, so the check fails with code 1 and the
        // saved token is blanked.
        a.token = "revoked";
        login();
        await(() -> answers.size() == 3);
        assertEquals(1, answers.get(2)[0]);
        assertEquals("", SdkSerialize.deserialize(LoginEntity.class).getToken());
    }

    @Test
    public void silentLoginWhereAllowedElseAgreementAndDialog() throws Exception {
        server.games.get(GAME_ID).put("protocol_required", true).put("silent_login", true);
        // The server names the silent account after this device id, with a "g-" prefix.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        initialize();
        // The agreement is accepted up front, so the silent login runs without an agreement
        // dialog.
        OperateProvider.getInstance().agreeProtocol();
        login();
        await(() -> answers.size() == 1);
        assertEquals(server.accounts.get("g-dev1").account, answers.get(0)[1]);

        // Without the server the saved login is dropped and the silent login fails: code 3 shows
        // the agreement, then the dialog.
        restart();
        String address = System.getProperty(NetworkContext.SERVER_PROPERTY);
        // Binding port 0 takes a free port. Closing the socket at once leaves a port that refuses
        // connections.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty(NetworkContext.SERVER_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort());
        try {
            // A fresh activity, so the check below can prove that the dialog is built on the
            // current activity.
            activity = Robolectric.buildActivity(Activity.class).setup().get();
            login();
            Dialog d = awaitDialog("positiveBtn");
            assertSame(activity, ((ContextWrapper) d.getContext()).getBaseContext());
            assertEquals("", SdkSerialize.deserialize(LoginEntity.class).getToken());
            // The address is restored before agreeing, so the login dialog that follows can reach
            // the server. The finally block restores it as well if an assertion fails first.
            System.setProperty(NetworkContext.SERVER_PROPERTY, address);
            click(d, "positiveBtn");
            awaitDialog("loginBtn");
        } finally {
            System.setProperty(NetworkContext.SERVER_PROPERTY, address);
        }
    }

    @Test
    public void logoutAndSwitchEndTheSession() {
        List<String> heard = new ArrayList<>();
        TheeOperate.setUserListener(() -> heard.add("logout"));
        initialize();
        logIn();
        // The user is marked as logged in, so the account center acts on a full session.
        OperateProvider.getInstance().getUserProvider().markLoggedIn();
        ApiMain.openAccountCenter();
        assertFalse(ApiAccount.isLoggedIn());
        // In this flow, opening the account center ends the session and blanks the saved token.
        assertEquals("", SdkSerialize.deserialize(LoginEntity.class).getToken());

        logIn();
        ApiMain.openAccountSwitch();
        assertFalse(ApiMain.isLoggedIn());
        // The logout listener hears both the account center and the account switch.
        assertEquals(2, heard.size());
    }

    @Test
    public void switchedAccountIsRestoredAtTheNextLogin() {
        initialize();
        Account a = logIn();
        // Switching keeps the platform login but ends the session. The next login answers with the
        // switched user.
        ApiAccount.switchAccount(new UserInfoEntity("alt", "alt-token"));
        assertFalse(ApiAccount.isLoggedIn());
        login();
        assertArrayEquals(new Object[]{0, "alt", "alt-token"}, answers.get(0));
        // The platform token from logIn is still the one saved.
        assertEquals(a.token, OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken());
    }

    @Test
    public void platformTokenLoginFetchesTheGameAccount() {
        initialize();
        Account a = logIn();
        // Only the platform token is left, so the login must fetch the game account from the
        // server.
        OperateProvider.getInstance().getUserProvider().setUserInfo(null);
        login();
        await(() -> answers.size() == 1);
        assertArrayEquals(new Object[]{0, a.account, a.gameToken}, answers.get(0));
    }

    private void login() {
        // The lambda reads user.getAccount, so every answer these tests expect carries a user
        // object.
        ApiMain.login(activity, (success, code, message, user) -> answers.add(new Object[]{code, user.getAccount(), user.getToken()}));
        // A single idle, so answers the SDK gives at once are recorded before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The game starts again: the player is gone from memory, the saved login stays. */
    private static void restart() {
        Startup.stop();
        // clearForSwitch drops the in-memory player but keeps the saved login, which LoginTest
        // relies on after each restart.
        OperateProvider.getInstance().getUserProvider().clearForSwitch();
    }

    private void mobileLogin(String mobile) {
        Dialog d = awaitDialog("loginBtn");
        fill(d, "mobileEt", mobile);
        click(d, "sendCodeBtn");
        awaitToast("The code was sent");
        fill(d, "codeEt", AccountApi.smsCode(mobile));
        click(d, "loginBtn");
        // Ends when any answer has arrived, so a caller with earlier answers must wait for a later
        // index itself.
        await(() -> !answers.isEmpty());
    }

    private static Dialog awaitDialog(String viewId) {
        // Requiring the view id tells the agreement dialog and the login dialog apart, since both
        // can be the latest one.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(Res.id(viewId)) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void awaitToast(String text) {
        // Compares with the latest toast only, so an earlier toast with the same text does not
        // count.
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String text(Dialog d, String id) {
        return ((TextView) d.findViewById(Res.id(id))).getText().toString();
    }

    private static void fill(Dialog d, String id, String text) {
        ((TextView) d.findViewById(Res.id(id))).setText(text);
    }

    private static void click(Dialog d, String id) {
        // performClick runs the view's click listener directly, on the test thread.
        d.findViewById(Res.id(id)).performClick();
    }
}
