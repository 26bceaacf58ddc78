/*
 * A serializable holder for a platform login. uid and token default to empty strings, so a
 * default-constructed entity never returns null from them.
 */
package com.mivaria.operate.account.dialog;

import java.io.Serializable;

/**
 * The player's platform login: the platform uid and token, and whether the login made the account.
 */
public class LoginEntity implements Serializable {

    /**
     * A fixed version id, so serialized entities stay readable as long as it is left unchanged.
     */
    private static final long serialVersionUID = 1L;

    private String uid = "";
    private String token = "";
    private boolean register;

    public LoginEntity() {
    }

    public LoginEntity(String uid, String token, boolean register) {
        this.uid = uid;
        this.token = token;
        this.register = register;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public boolean isRegister() {
        return register;
    }
}
