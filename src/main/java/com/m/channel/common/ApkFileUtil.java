/*
 * Locates the parts of a zip or APK file by reading backwards from its end. findEocd scans the
 * last 22 + 0xffff bytes for the end-of-central-directory record. Its comment length then gives
 * the central directory's start, and the APK Signing Block is read from the bytes just before that
 * start. findIdValues splits the block's contents into ID-value pairs. Numbers are read
 * little-endian, and malformed structures throw IOException instead of giving partial results.
 */
package com.m.channel.common;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds the end-of-central-directory record, the central directory and the APK Signing Block.
 */
public class ApkFileUtil {
    public static final Charset CHARSET = StandardCharsets.UTF_8;

    public static long findZipCommentLength(FileChannel fc) throws IOException {
        // The EOCD slice runs to the end of the file and the fixed record is 22 bytes, so the rest
        // is the comment. For example, a 30-byte slice means an 8-byte comment.
        return findEocd(fc).first.remaining() - 22;
    }

    /**
     * commentLength must be the value from findZipCommentLength. The mask keeps the 32-bit field
     * unsigned, so offsets past 2 GiB stay positive.
     */
    public static long findCentralDirStartOffset(FileChannel fc, long commentLength) throws IOException {
        // The offset is the EOCD's field at 16, before the 2-byte comment length and the comment.
        return read(fc, fc.size() - commentLength - 6, 4).getInt(0) & 0xffffffffL;
    }

    /**
     * The ID-value pairs of the block that ends at cdStart, and the block's start offset.
     */
    public static Pair<ByteBuffer, Long> findApkSigningBlock(FileChannel fc, long cdStart) throws IOException {
        // Fewer than 32 bytes cannot hold the leading 8-byte size, the trailing 8-byte size and
        // the 16-byte magic.
        if (cdStart < 32) {
            throw new IOException("no APK Signing Block");
        }
        // The block ends with its 8-byte size and the 16-byte magic; the size leaves out the
        // leading size field.
        ByteBuffer footer = read(fc, cdStart - 24, 24);
        long size = footer.getLong(0);
        // For example, size 4096 and cdStart 10000 give start 10000 - 4096 - 8 = 5896, the offset
        // of the leading size field.
        long start = cdStart - size - 8;
        // The bounds keep the int casts below valid: size must be at least 24 to cover the footer,
        // and size + 8 must fit in an int buffer.
        if (!Arrays.equals(Arrays.copyOfRange(footer.array(), 8, 24), ChannelConstant.APK_SIG_BLOCK_MAGIC)
                || size < 24 || size > Integer.MAX_VALUE - 8 || start < 0) {
            throw new IOException("no APK Signing Block");
        }
        ByteBuffer block = read(fc, start, (int) size + 8);
        // The leading and trailing size fields must agree.
        if (block.getLong(0) != size) {
            throw new IOException("APK Signing Block sizes differ");
        }
        ((Buffer) block).position(8);
        ((Buffer) block).limit((int) size - 16);
        // Position 8 skips the leading size, and limit size - 16 stops before the 24-byte footer
        // of the size + 8 bytes read. The slice is a view over those same bytes.
        return new Pair<>(block.slice(), start);
    }

    /**
     * Each pair: an 8-byte length, a 4-byte id and the value, length - 4 bytes.
     */
    public static Map<Integer, ByteBuffer> findIdValues(ByteBuffer pairs) throws IOException {
        // duplicate leaves the caller's position untouched. Its byte order has to be set again,
        // because a duplicate starts big-endian.
        ByteBuffer buffer = pairs.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        Map<Integer, ByteBuffer> idValues = new LinkedHashMap<>();
        while (buffer.hasRemaining()) {
            // With fewer than 12 bytes left there is no room for a length and an id, so -1 forces
            // the error below.
            long len = buffer.remaining() < 12 ? -1 : buffer.getLong();
            // len counts the id and the value, so it must be at least 4 and fit in what remains.
            if (len < 4 || len > buffer.remaining()) {
                throw new IOException("bad ID-value pair at " + buffer.position());
            }
            int id = buffer.getInt();
            ByteBuffer value = buffer.slice();
            ((Buffer) value).limit((int) len - 4);
            // The value is a view of the block's bytes, not a copy. A repeated id replaces the
            // earlier value but keeps the first insertion position.
            idValues.put(id, value);
            ((Buffer) buffer).position(buffer.position() + (int) len - 4);
        }
        return idValues;
    }

    /**
     * The EOCD record, comment included, and its offset: the last signature whose comment length
     * reaches the end of the file.
     */
    static Pair<ByteBuffer, Long> findEocd(FileChannel fc) throws IOException {
        long fileSize = fc.size();
        // A comment is at most 0xffff bytes long, so the record starts within the last 22 + 0xffff
        // bytes; shorter files are read whole.
        int tailSize = (int) Math.min(fileSize, 22 + 0xffff);
        ByteBuffer tail = read(fc, fileSize - tailSize, tailSize);
        // Scans from the end, so the record nearest the end wins. A match needs the signature plus
        // a comment length that ends exactly at the file's end. For example, with tailSize 100 and
        // a signature at i = 70, the length must be 100 - 22 - 70 = 8.
        for (int i = tailSize - 22; i >= 0; i--) {
            if (tail.getInt(i) == 0x06054b50 && V1Helper.getUnsignedShort(tail, i + 20) == tailSize - 22 - i) {
                ((Buffer) tail).position(i);
                // The tail index is turned back into a file offset. The slice gets little-endian
                // order explicitly, because slicing does not carry it over.
                return new Pair<>(tail.slice().order(ByteOrder.LITTLE_ENDIAN), fileSize - tailSize + i);
            }
        }
        throw new IOException("not a zip: no end of central directory");
    }

    private static ByteBuffer read(FileChannel fc, long position, int size) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            // The positional read leaves the channel's own position alone. Short reads loop until
            // the buffer is full, and reaching end of file throws.
            if (fc.read(buffer, position + buffer.position()) < 0) {
                throw new EOFException("file ends at " + (position + buffer.position()));
            }
        }
        ((Buffer) buffer).flip();
        // After the flip the buffer reads from 0 to size.
        return buffer;
    }
}
