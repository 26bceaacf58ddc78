/*
 * A serializable account and token pair that callers can only read. The no-argument constructor
 * gives empty strings; the other constructor keeps whatever it is given, null included.
 */
package com.mivaria.operate.account.userinfo;

import java.io.Serializable;

/**
 * The player's game account and the game's token.
 */
public class UserInfoEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String account = "";
    private String token = "";

    public UserInfoEntity() {
    }

    public UserInfoEntity(String account, String token) {
        this.account = account;
        this.token = token;
    }

    public String getAccount() {
        return account;
    }

    public String getToken() {
        return token;
    }
}
