/*
 * A serializable profile holder whose fields start as empty strings rather than null.
 */
package com.mivaria.operate.account.userinfo;

import java.io.Serializable;

/**
 * The player's platform profile: nickname and masked mobile number.
 */
public class PlatformUserInfoEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    public String nickname = "";
    public String mobile = "";
}
