/*
 * An immutable value passed to Initializer. Its game id and channel are sent as gid and channel in
 * every request's common parameters.
 */
package com.mivaria.operate.api;

/**
 * What the game gives at initialization: its game id and the channel it is published on.
 */
public class TheeOptions {

    private final String gameId;
    private final String channel;

    public TheeOptions(String gameId, String channel) {
        this.gameId = gameId;
        this.channel = channel;
    }

    public String getGameId() {
        return gameId;
    }

    public String getChannel() {
        return channel;
    }
}
