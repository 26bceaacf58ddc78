/*
 * An immutable account and token pair; the no-argument constructor uses empty strings.
 */
package com.mivaria.operate.api;

/**
 * The player's game account and the game's token, as the game sees them.
 */
public class TheeUser {

    private final String account;
    private final String token;

    public TheeUser() {
        this("", "");
    }

    public TheeUser(String account, String token) {
        this.account = account;
        this.token = token;
    }

    public String getAccount() {
        return account;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        // For example, an account "a1" with token "t9" prints as TheeUser{account='a1',
        // token='t9'}.
        return "TheeUser{account='" + account + "', token='" + token + "'}";
    }
}
