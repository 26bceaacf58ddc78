/*
 * Runs ExampleGame end to end in one Robolectric test. It starts OperatorServer, points
 * NetworkContext at it through a system property, and registers the game and a verified adult
 * account for one number. It then plays the player's part in the login dialog and the exit dialog.
 * Each step waits with await on something it can observe (a dialog view, an SMS code held by
 * AccountApi, or a request the server received), because the SDK answers asynchronously.
 */
package com.mivaria.operate.example;

import static com.mivaria.operate.SdkTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.network.NetworkContext;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import operator.AccountApi;
import operator.OperatorServer;

/**
 * Starts ExampleGame under Robolectric against the operator's stand-in server, and acts as the
 * player where the game waits for one (lines marked [player]).
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.mivaria.operate.example.PlayExample
 */
public class PlayExample {

    private static final String MOBILE = "13800001234";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Play.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Play {

        @Test
        public void play() throws Exception {
            OperatorServer server = OperatorServer.start();
            // The property is set before the activity is built, so the SDK's requests go to this
            // server.
            System.setProperty(NetworkContext.SERVER_PROPERTY, server.address());
            server.addGame(ExampleGame.GAME_ID);
            OperatorServer.Account account = new OperatorServer.Account();
            account.uid = "m-" + MOBILE;
            account.mobile = MOBILE;
            account.account = "player-1";
            account.verified = true;
            account.adult = true;
            // The account is stored under its uid, which is "m-" followed by MOBILE.
            server.accounts.put(account.uid, account);

            // setup runs onCreate, which starts initialize and then login; the test then waits for
            // the login dialog to appear.
            ExampleGame game = Robolectric.buildActivity(ExampleGame.class).setup().get();
            Dialog login = awaitDialog("loginBtn");
            System.out.println("[player] types " + MOBILE + " and asks for the SMS code");
            ((TextView) login.findViewById(Res.id("mobileEt"))).setText(MOBILE);
            login.findViewById(Res.id("sendCodeBtn")).performClick();
            // smsCode stays null until the server has issued a code for the number; the player
            // then types that code.
            await(() -> AccountApi.smsCode(MOBILE) != null);
            System.out.println("[player] types the code " + AccountApi.smsCode(MOBILE) + " and logs in");
            ((TextView) login.findViewById(Res.id("codeEt"))).setText(AccountApi.smsCode(MOBILE));
            login.findViewById(Res.id("loginBtn")).performClick();
            // The role info is the last request in ExampleGame's chain, so its arrival at
            // /game-role shows that initialize, login and sendRoleInfo all ran. The idle then lets
            // the main looper deliver the answer.
            await(() -> server.received.containsKey("/game-role"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

            System.out.println("[player] presses back");
            game.onBackPressed();
            // The exit dialog is recognized by its contentView. The negative button's label is
            // printed before it is tapped.
            Dialog exit = awaitDialog("contentView");
            System.out.println("[player] taps " + ((TextView) exit.findViewById(Res.id("negativeBtn"))).getText());
            exit.findViewById(Res.id("negativeBtn")).performClick();
            // Advances the main looper's clock by 600 ms, so tasks posted with up to that delay
            // run before isFinishing is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            System.out.println("[game] finished: " + game.isFinishing());
            server.stop();
        }

        /**
         * Returns the latest dialog only once it is showing and holds the given view, which tells
         * the login dialog apart from the exit dialog.
         */
        private static Dialog awaitDialog(String viewId) {
            await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(Res.id(viewId)) != null);
            return ShadowDialog.getLatestDialog();
        }
    }
}
