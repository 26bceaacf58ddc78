/*
 * Callback with a success flag, a code and a message, used by Initializer and by SendRoleInfo.
 */
package com.mivaria.operate.api;

public interface TheeListener {

    void onResult(boolean success, int code, String message);
}
