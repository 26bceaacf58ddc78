/*
 * An abstract Robolectric base class for the SDK's end-to-end tests. One OperatorServer is started
 * per JVM, and its address is published in a system property that the SDK reads. Before each test,
 * static SDK state is reset directly and by reflection, saved users are cleared, the server's
 * tables are emptied and refilled with a single game, and a fresh activity is built. Subclasses
 * then call initialize and logIn, and use await to run the main looper until asynchronous answers
 * arrive.
 */
package com.mivaria.operate;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.mivaria.operate.account.Login;
import com.mivaria.operate.account.dialog.LoginEntity;
import com.mivaria.operate.account.userinfo.UserInfoEntity;
import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.api.TheeOptions;
import com.mivaria.operate.initialize.Initializer;
import com.mivaria.operate.main.ApiMain;
import com.mivaria.operate.main.QuitGame;
import com.mivaria.operate.main.startup.Startup;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.dns.DnsService;
import com.mivaria.operate.support.network.NetworkContext;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import carrier.Carrier;
import operator.OperatorServer;

/**
 * Runs the SDK in a game activity against the operator's stand-in server, from a clean state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {

    /**
     * The game id that resetSdk adds to the server and that initialize passes to the SDK.
     */
    protected static final String GAME_ID = "game-1";

    /**
     * Static, so that one server outlives each test class and all subclasses share it. Its tables
     * are emptied before every test instead.
     */
    protected static OperatorServer server;

    protected Activity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // The null check starts the server once per JVM, even though each subclass runs this
        // @BeforeClass method.
        if (server == null) {
            server = OperatorServer.start();
            // The SDK finds the server through this property. LoginTest changes it while running
            // to make the server unreachable.
            System.setProperty(NetworkContext.SERVER_PROPERTY, server.address());
        }
    }

    @Before
    public void resetSdk() throws Exception {
        set(Initializer.class, "initialized", false);
        set(QuitGame.class, "quitting", false);
        QuitGame.setQuitGameModel(null);
        // The Login singleton outlives tests, so its listener, flags and handler are reset to keep
        // a pending login from leaking into the next test.
        Login login = Login.getInstance();
        login.listener = null;
        login.finished = false;
        login.loginInProgress = false;
        login.handler = null;
        NetworkContext.dnsService = null;
        // The DNS service and its cache are cleared so that no lookup result carries over.
        DnsService.modelCache.clear();
        // The context is set before the provider calls below, which clear the saved users.
        AlContext.init(RuntimeEnvironment.getApplication());
        OperateProvider.getInstance().getUserProvider().clear();
        OperateProvider.getInstance().getUserTemporarilyProvider().clear();
        // Startup is stopped before the user-changed notice, so the notice reaches no running
        // session.
        Startup.stop();
        OperateProvider.getInstance().getUserProvider().notifyUserChanged();
        server.games.clear();
        server.exitPopups.clear();
        server.accounts.clear();
        server.received.clear();
        // The server starts each test with exactly one game, whose config tests then change in
        // place.
        server.addGame(GAME_ID);
        // No carrier number by default. Tests that need one-key login set it themselves.
        Carrier.setNumber(null);
        TheeOperate.setUserListener(null);
        // Built last, so the activity sees the reset state.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Initializes the SDK as a game does, and waits for its answer. */
    protected void initialize() {
        // null means no answer yet. A true or false answer both end the wait, so a failed
        // initialize does not time out here.
        AtomicReference<Boolean> done = new AtomicReference<>();
        ApiMain.initialize(activity, new TheeOptions(GAME_ID, "test"), (success, code, message) -> done.set(success));
        await(() -> done.get() != null);
    }

    /** Puts a player the server knows into the SDK, as a finished login leaves it. */
    protected OperatorServer.Account logIn() {
        // The account exists on the server and in the SDK's providers, as if a real login had just
        // finished.
        OperatorServer.Account account = new OperatorServer.Account();
        account.uid = "u1";
        account.account = "player1";
        account.token = "platform-token";
        account.gameToken = "game-token";
        server.accounts.put(account.uid, account);
        UserProvider user = OperateProvider.getInstance().getUserProvider();
        user.setLoginEntity(new LoginEntity(account.uid, account.token, false));
        user.setUserInfo(new UserInfoEntity(account.account, account.gameToken));
        return account;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(BooleanSupplier condition) {
        // The deadline is wall-clock time, because other threads answer in real time while the
        // looper is simulated.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs every task already posted to the main looper, including callbacks posted
            // from network threads.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The short sleep gives the other threads time to post their results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void set(Class<?> clazz, String name, Object value) throws Exception {
        Field field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        // A null target, because the field is static.
        field.set(null, value);
    }
}
