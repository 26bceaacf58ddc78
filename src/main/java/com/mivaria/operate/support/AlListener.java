/*
 * Receives the AlResult of an operation; Request always calls it on the main thread.
 */
package com.mivaria.operate.support;

public interface AlListener<T> {

    void onFinished(AlResult<T> result);
}
