/*
 * One ID-value pair. totalSize is taken from value.remaining() at construction, so the value's
 * position and limit must not change afterwards, or the written lengths will not match the bytes.
 */
package com.m.channel.writer;

import java.nio.ByteBuffer;

/**
 * One ID-value pair of the APK Signing Block.
 */
public class ApkSigningPayload {
    public final int id;
    public final ByteBuffer value;
    // 8-byte pair length, 4-byte id and the value.
    public final int totalSize;

    public ApkSigningPayload(int id, ByteBuffer value) {
        this.id = id;
        this.value = value;
        this.totalSize = 8 + 4 + value.remaining();
    }
}
