/*
 * Every endpoint is the one base address with a path appended, so changing BASE_URL moves all of
 * them together.
 */
package com.mivaria.operate.provider;

/**
 * The operator's API addresses.
 */
public class ApiProvider {

    public static final String BASE_URL = "https://api.sdk.game.example/";

    public static final String INIT_URL = BASE_URL + "game-init";

    public static final String EVENT_URL = BASE_URL + "game-event";

    public static final String EXCEPTION_URL = BASE_URL + "game-exception";

    public static final String ROLE_URL = BASE_URL + "game-role";

    public static final String ORDER_URL = BASE_URL + "game-order";
}
