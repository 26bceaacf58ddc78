/*
 * Holds a response's status code and raw body bytes, and turns the body into a JSON object only
 * when json() is called.
 */
package com.mivaria.operate.support.network;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class Response {

    private final int code;
    private final byte[] data;

    public Response(int code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    public int code() {
        return code;
    }

    public byte[] data() {
        return data;
    }

    /**
     * @return the body as JSON, or null where it is none.
     */
    public JSONObject json() {
        try {
            // The bytes are decoded and parsed again on every call, so each call returns a new
            // object.
            return new JSONObject(new String(data, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return null;
        }
    }
}
