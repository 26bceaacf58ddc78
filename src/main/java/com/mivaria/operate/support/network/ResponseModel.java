/*
 * An interface with no state of its own: an implementation first decides success from the status
 * code and the body, then fills itself from the parsed answer.
 */
package com.mivaria.operate.support.network;

import org.json.JSONObject;

/**
 * A server answer that Request parses: isSuccess sees the whole JSON body, parse its "result".
 */
public interface ResponseModel {

    boolean isSuccess(int responseCode, JSONObject json);

    void parse(JSONObject json);
}
