/*
 * Mutable fields that SendRoleInfo copies into request parameters, sending roleLevel as its
 * decimal string.
 */
package com.mivaria.operate.api;

/**
 * The player's role in the game, as role reporting sends it.
 */
public class TheeRoleInfo {

    public String serverId;
    public String serverName;
    public String roleId;
    public String roleName;
    public int roleLevel;
}
