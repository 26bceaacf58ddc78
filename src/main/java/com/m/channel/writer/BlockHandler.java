/*
 * A single-method interface whose handle maps a T to an R.
 */
package com.m.channel.writer;

/**
 * Turns the pairs read from an APK into what is written back.
 */
public interface BlockHandler<T, R> {
    R handle(T t);
}
