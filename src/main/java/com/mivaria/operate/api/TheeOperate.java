/*
 * A static facade the game uses to hold its options and its user listener and to ask about login
 * state. The options stay null until Initializer.initialize sets them. Anything that builds common
 * request parameters requires them, so initialize must come first.
 */
package com.mivaria.operate.api;

import com.mivaria.operate.account.ApiAccount;

public class TheeOperate {

    private static TheeOptions options;
    private static UserListener userListener;

    public static TheeOptions getOptions() {
        return options;
    }

    public static void setOptions(TheeOptions theeOptions) {
        // Replaces any earlier options; the same static value is read everywhere.
        options = theeOptions;
    }

    public static UserListener getUserListener() {
        return userListener;
    }

    public static void setUserListener(UserListener listener) {
        userListener = listener;
    }

    public static boolean isLogin() {
        return ApiAccount.isLoggedIn();
    }

    /**
     * Tells the game that its player logged out, so that it goes back to its start.
     */
    public interface UserListener {
        void onLogout();
    }

    public interface OnQuitGameListener {
        /**
         * @param quit true when the game is ending.
         */
        void onQuitGame(boolean quit);
    }
}
