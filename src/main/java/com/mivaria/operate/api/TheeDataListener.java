/*
 * Callback for a result that carries data of type T along with a success flag, a code and a
 * message.
 */
package com.mivaria.operate.api;

public interface TheeDataListener<T> {

    void onResult(boolean success, int code, String message, T data);
}
