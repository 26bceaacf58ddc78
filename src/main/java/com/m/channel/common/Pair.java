/*
 * A holder of two values with final fields, which ApkFileUtil uses to return a buffer together
 * with its file offset.
 */
package com.m.channel.common;

/**
 * Two values returned together.
 */
public class Pair<A, B> {
    public final A first;
    public final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
