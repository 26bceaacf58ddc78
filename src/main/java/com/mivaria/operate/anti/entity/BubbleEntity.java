/*
 * An immutable bubble text. AntiEntity builds it from the answer's bubble object, and its content
 * may be empty.
 */
package com.mivaria.operate.anti.entity;

/**
 * A short tip the heartbeat answer asks to show over the game.
 */
public class BubbleEntity {

    private final String content;

    public BubbleEntity(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
