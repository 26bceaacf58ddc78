/*
 * An eagerly created singleton whose shutdown has an empty body, so it can be called any number of
 * times.
 */
package com.mivaria.operate.im.port.control;

/**
 * The in-game messaging. This build holds no messaging connection, so there is nothing to close
 * beyond HostService, which ApiMain stops.
 */
public class IMContext {

    private static final IMContext INSTANCE = new IMContext();

    public static IMContext getInstance() {
        return INSTANCE;
    }

    public void shutdown() {
    }
}
