/*
 * Holds one static level shared by the heartbeat and user changes. Only 3 counts as adult, so 0,
 * 1, 2 or any other value reads as not adult.
 */
package com.mivaria.operate.anti;

/**
 * The player's level as the heartbeat last told it: 1 unverified, 2 minor, 3 adult; 0 unknown.
 */
public class AdultStatusProvider {

    public static final int ADULT = 3;

    private static int level;

    public static void setLevel(int level) {
        AdultStatusProvider.level = level;
    }

    public static boolean isAdult() {
        return level == ADULT;
    }
}
