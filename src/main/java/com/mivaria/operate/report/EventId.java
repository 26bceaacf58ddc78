/*
 * Holds the reported event names and, in EventAttribute, static mutable fields that callers set
 * before a report is built.
 */
package com.mivaria.operate.report;

/**
 * Event ids the SDK reports, and the attributes its reports carry.
 */
public class EventId {

    public static final String LOGIN_SUCCESS = "login_success";

    public static final String EXIT_POPUP = "exit_popup";

    /**
     * Set where the player's action happens, sent with the next report.
     */
    public static class EventAttribute {
        /**
         * All start empty; the report methods read these fields without resetting them, so a value
         * stays until something overwrites it.
         */
        public static String policyScene = "";
        public static String loginScene = "";
        public static String loginEntry = "";
        public static String exitPopupClick = "";
        public static String exitPopupResult = "";
        public static String exitPopupId = "";
        public static String vendingDownloadFrom = "";
    }
}
