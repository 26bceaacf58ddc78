/*
 * Helpers for the zip comment. getEocd delegates to ApkFileUtil's backward search, and the short
 * readers and writers turn RandomAccessFile's big-endian shorts into zip's little-endian ones by
 * reversing the bytes.
 */
package com.m.channel.common;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Zip comment access for the v1 channel. Zip numbers are little-endian.
 */
public class V1Helper {

    /**
     * The end-of-central-directory record with its comment, and its offset in the file.
     */
    public static Pair<ByteBuffer, Long> getEocd(RandomAccessFile file) throws IOException {
        return ApkFileUtil.findEocd(file.getChannel());
    }

    public static void writeShort(int value, RandomAccessFile file) throws IOException {
        // For example, 0x1234 is written as the bytes 0x34 then 0x12.
        file.writeShort(Short.reverseBytes((short) value));
    }

    public static short readShort(RandomAccessFile file) throws IOException {
        return Short.reverseBytes(file.readShort());
    }

    /**
     * Reads the low byte first whatever the buffer's order is, and returns 0 to 65535. For
     * example, bytes 0x08 0x01 give 0x0108 = 264.
     */
    public static int getUnsignedShort(ByteBuffer buffer, int offset) {
        return (buffer.get(offset) & 0xff) | (buffer.get(offset + 1) & 0xff) << 8;
    }

    /**
     * Whether CHANNEL_MAGIC occurs in the bytes.
     */
    public static boolean containsMagic(byte[] bytes) {
        byte[] magic = ChannelConstant.CHANNEL_MAGIC;
        // Tries every start offset, so the magic may sit anywhere in the array; an array shorter
        // than the magic gives false.
        for (int i = 0; i + magic.length <= bytes.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(bytes, i, i + magic.length), magic)) {
                return true;
            }
        }
        return false;
    }
}
