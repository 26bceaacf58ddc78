/*
 * Builds an APK Signing Block from its payload list and writes it with one write call. writeTo
 * first sums the payload sizes to fill the size fields and size the buffer. It then lays out the
 * fields in the order ApkFileUtil.findApkSigningBlock reads them back.
 */
package com.m.channel.writer;

import com.m.channel.common.ChannelConstant;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * The APK Signing Block: 8-byte size, the ID-value pairs, 8-byte size and the 16-byte magic,
 * little-endian. The size counts everything but the leading size field.
 */
public class ApkSigningBlock {
    public final List<ApkSigningPayload> payloads = new ArrayList<>();

    public void addPayload(ApkSigningPayload payload) {
        payloads.add(payload);
    }

    /**
     * Writes the whole block at the file pointer and returns its size field.
     */
    public long writeTo(RandomAccessFile file) throws IOException {
        // Starts at 24, for the trailing size and the magic. For example, one payload with a
        // 10-byte value adds 22, which gives size 46 and a 54-byte buffer.
        long size = 8 + ChannelConstant.APK_SIG_BLOCK_MAGIC.length;
        for (ApkSigningPayload payload : payloads) {
            size += payload.totalSize;
        }
        ByteBuffer buffer = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(size);
        for (ApkSigningPayload payload : payloads) {
            // The pair's length leaves out its own 8 bytes, so it counts only the id and the
            // value.
            buffer.putLong(payload.totalSize - 8);
            buffer.putInt(payload.id);
            // duplicate leaves each payload's position unchanged, so the same block can be written
            // again.
            buffer.put(payload.value.duplicate());
        }
        buffer.putLong(size);
        buffer.put(ChannelConstant.APK_SIG_BLOCK_MAGIC);
        // The block goes where the file pointer already stands, and the pointer ends size + 8
        // bytes further on.
        file.write(buffer.array());
        return size;
    }
}
