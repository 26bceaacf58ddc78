/*
 * Drives ApiMain's public calls against the test server from SdkTest and checks two things: what
 * each callback answers, and which requests the server recorded in received. Each test stores the
 * callback's arguments in the shared answer reference. It then waits with await, or steps the
 * Robolectric main looper by hand where an answer is delayed or must not come. The inherited
 * initialize and logIn helpers set up the state later calls need. Calls made before them are
 * expected to fail, with code 6 before initialize and code 2 for a role report before logIn.
 */
package com.mivaria.operate.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.mivaria.operate.SdkTest;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.api.TheeOrder;
import com.mivaria.operate.api.TheeRoleInfo;
import com.mivaria.operate.provider.OperateProvider;

import org.junit.Test;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import billing.Billing;

public class ApiMainTest extends SdkTest {

    /**
     * Holds the latest callback's arguments as an array, and is null until one arrives. Tests set
     * it back to null before a second call, so await waits for the new answer instead of seeing
     * the old one.
     */
    private final AtomicReference<Object[]> answer = new AtomicReference<>();

    @Test
    public void initializeFetchesTheGameConfig() throws Exception {
        // Sets the flag in the server's config for the test game, so the isProtocolRequired
        // assertion shows that initialize copied the fetched config into OperateProvider.
        server.games.get(GAME_ID).put("protocol_required", true);

        ApiMain.initialize(activity, new TheeOptions(GAME_ID, "test"), (success, code, message) -> answer.set(new Object[]{success, code}));
        await(() -> answer.get() != null);

        assertEquals(true, answer.get()[0]);
        assertTrue(ApiMain.isInited());
        assertTrue(OperateProvider.getInstance().isProtocolRequired());
        // The exit-popup request may still be in flight when the callback fires, so the test waits
        // for it instead of asserting at once.
        await(() -> server.received.containsKey("/game-exitPopup"));
    }

    @Test
    public void initializeRefusesBadArgumentsAndUnknownGames() {
        // An empty game id and null options must both be refused without calling back and without
        // any /game-init request.
        ApiMain.initialize(activity, new TheeOptions("", "test"), (success, code, message) -> answer.set(new Object[]{success}));
        ApiMain.initialize(activity, null, (success, code, message) -> answer.set(new Object[]{success}));
        // Runs every task already queued on the main looper, so a callback posted by either bad
        // call would have arrived before the null check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(answer.get());
        assertFalse(server.received.containsKey("/game-init"));

        // An id the server does not know does reach the server, comes back as failure code 1001,
        // and leaves isInited false.
        ApiMain.initialize(activity, new TheeOptions("unknown", "test"), (success, code, message) -> answer.set(new Object[]{success, code}));
        await(() -> answer.get() != null);
        assertEquals(false, answer.get()[0]);
        assertEquals(1001, answer.get()[1]);
        assertFalse(ApiMain.isInited());
    }

    @Test
    public void loginBeforeInitializeAnswersCode6After800ms() {
        ApiMain.login(activity, (success, code, message, user) -> answer.set(new Object[]{code, message}));
        // Pins the 800 ms delay: after 799 ms nothing may have arrived, and the 1 ms more must
        // deliver code 6 with its message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(799));
        assertNull(answer.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(6, answer.get()[0]);
        assertEquals("The SDK is not initialized yet", answer.get()[1]);
    }

    @Test
    public void rechargeOrdersThenBillingAnswers() {
        TheeOrder order = new TheeOrder();
        order.productId = "gems";
        order.amount = 600;
        ApiMain.recharge(activity, order, (success, code, message) -> answer.set(new Object[]{success, code}));
        // Before initialize, the failure arrives on the calling thread: index 1 is the code, and
        // it is read with no await or looper idle.
        assertEquals(6, answer.get()[1]);

        initialize();
        logIn();
        // Clears the earlier code-6 answer so the await below waits for the new one.
        answer.set(null);
        ApiMain.recharge(activity, order, (success, code, message) -> answer.set(new Object[]{success, code}));
        await(() -> answer.get() != null);
        assertEquals(false, answer.get()[0]);
        // The Billing stub answers unpaid unless setPaid was called, so the SDK's failure code
        // equals Billing.UNPAID. The recorded /game-order shows the order reached the server
        // first, with productId sent as product_id.
        assertEquals(Billing.UNPAID, answer.get()[1]);
        assertEquals("gems", server.received.get("/game-order").get(0).get("product_id"));

        // paid is static, so the finally block resets it to keep later tests from getting paid
        // orders.
        Billing.setPaid(true);
        try {
            answer.set(null);
            ApiMain.recharge(activity, order, (success, code, message) -> answer.set(new Object[]{success, code}));
            await(() -> answer.get() != null);
            assertEquals(true, answer.get()[0]);
        } finally {
            Billing.setPaid(false);
        }
    }

    @Test
    public void roleInfoNeedsALoggedInPlayer() {
        initialize();
        TheeRoleInfo role = new TheeRoleInfo();
        role.roleId = "r9";
        role.roleLevel = 12;
        ApiMain.sendRoleInfo(role, (success, code, message) -> answer.set(new Object[]{success, code}));
        await(() -> answer.get() != null);
        // Without a logged-in player, the role report fails with code 2.
        assertEquals(2, answer.get()[1]);

        logIn();
        answer.set(null);
        ApiMain.sendRoleInfo(role, (success, code, message) -> answer.set(new Object[]{success, code}));
        await(() -> answer.get() != null);
        assertEquals(true, answer.get()[0]);
        // Reads the second recorded /game-role request; the int roleLevel 12 is sent as the string
        // "12".
        assertEquals("12", server.received.get("/game-role").get(1).get("role_level"));
    }

    @Test
    public void eventsAndGameStartAreReported() {
        initialize();
        ApiMain.reportEvent("level_up");
        ApiMain.notifyGameStart(activity);
        // reportEvent and notifyGameStart each add one /game-event request, so the wait is for
        // exactly two.
        await(() -> server.received.containsKey("/game-event") && server.received.get("/game-event").size() == 2);
        Map<String, String> first = server.received.get("/game-event").get(0);
        assertEquals(GAME_ID, first.get("gid"));
        // The order of the two reports is not fixed, so any recorded request may carry the event
        // value 285.
        assertTrue(server.received.get("/game-event").stream().anyMatch(p -> "285".equals(p.get("event"))));
    }
}
