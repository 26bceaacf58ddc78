/*
 * Writes channel data into an APK in one of two places. Version 1 appends a record to the ZIP
 * comment after the End of Central Directory; any other version rebuilds the APK Signing Block
 * before the central directory, adding the channel as an id-value payload. updateSigningBlock does
 * the rebuild: it locates the central directory and the block, lets a BlockHandler build the new
 * block, pads it again, then rewrites the block, the saved central directory and end record, and
 * the end record's central-directory offset. writeAuthCode sends an encoded JSON value down the
 * same path.
 */
package com.m.channel.writer;

import com.m.channel.XBoxUtils;
import com.m.channel.common.ApkFileUtil;
import com.m.channel.common.ChannelConstant;
import com.m.channel.common.Pair;
import com.m.channel.common.V1Helper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BlockWriter {

    public static void writeV1Channel(File apkPath, int id, byte[] channelInfo) throws Exception {
        if (apkPath == null || !apkPath.exists() || !apkPath.isFile() || channelInfo == null) {
            throw new Exception("param error, file: " + apkPath + ", channel: " + (channelInfo == null ? null : new String(channelInfo)));
        }
        int len;
        long fileSize;
        short commentLen;
        long eocdPos;
        RandomAccessFile randomAccessFile = null;
        try {
            randomAccessFile = new RandomAccessFile(apkPath, "rw");
            Pair<ByteBuffer, Long> eocdAndOffsetInFile = V1Helper.getEocd(randomAccessFile);
            byte[] id4Bytes = ByteBuffer.allocate(4).putInt(id).array();

            // Each record is the 4-byte big-endian id, its 2-byte length, the channel bytes, their
            // 2-byte length and the magic, so the 4 here covers the two length fields. Example: a
            // 5-byte channel gives 5 + 4 + 4 + magic length.
            int totalSize = channelInfo.length + id4Bytes.length + 4 + ChannelConstant.CHANNEL_MAGIC.length;

            // 没有splitInfo
            if (eocdAndOffsetInFile.getFirst().remaining() == 22) {
                // 移动pos
                randomAccessFile.seek(apkPath.length() - 2);

                // 写comment总长度
                V1Helper.writeShort(totalSize, randomAccessFile);
                //分隔符
                randomAccessFile.write(id4Bytes);
                // len
                V1Helper.writeShort(id4Bytes.length, randomAccessFile);
                // channel
                randomAccessFile.write(channelInfo);
                // len
                V1Helper.writeShort(channelInfo.length, randomAccessFile);
                // realChannelMagic
                randomAccessFile.write(ChannelConstant.CHANNEL_MAGIC);
            } else {
                // A comment already exists; its final magic-length bytes show whether it ends with
                // an earlier channel record.
                randomAccessFile.seek(randomAccessFile.length() - ChannelConstant.CHANNEL_MAGIC.length);
                byte[] finalMagic = new byte[ChannelConstant.CHANNEL_MAGIC.length];
                randomAccessFile.readFully(finalMagic);

                if (V1Helper.containsMagic(finalMagic)) {// 有之前的channelInfo
                    //comment起始位置 = eocd偏移 + 4(end of central directory signature) + 2(number of this disk) + 2(disk where central directory starts) + 2(number of central directory records on this disk) + 2(total number of central directory records) + 4(size of central directory) + 4(offset of start of central directory)
                    eocdPos = eocdAndOffsetInFile.getSecond() + 20;
                    // Base for the final setLength: the new end is fileSize + totalSize - magic
                    // length, since the old magic is overwritten. Example: a 1000-byte file, a
                    // 4-byte magic and totalSize 17 end at 1013.
                    fileSize = apkPath.length();
                    randomAccessFile.seek(eocdPos);
                    commentLen = V1Helper.readShort(randomAccessFile);
                    byte[] commentBytes = new byte[commentLen];
                    randomAccessFile.read(commentBytes);

                    randomAccessFile.seek(eocdPos);
                    // Only the trailing magic is dropped, so earlier records are kept and the file
                    // ends with a single magic after the new record.
                    byte[] oldInfo = Arrays.copyOf(commentBytes, commentLen - ChannelConstant.CHANNEL_MAGIC.length);// 去除realChannelMagic

                    V1Helper.writeShort(oldInfo.length + totalSize, randomAccessFile);

                    randomAccessFile.write(oldInfo);

                    randomAccessFile.write(id4Bytes);
                    V1Helper.writeShort(id4Bytes.length, randomAccessFile);
                    randomAccessFile.write(channelInfo);
                    V1Helper.writeShort(channelInfo.length, randomAccessFile);
                    randomAccessFile.write(ChannelConstant.CHANNEL_MAGIC);

                    //更新location-block，缩小文件结尾
                    randomAccessFile.setLength(fileSize + totalSize - ChannelConstant.CHANNEL_MAGIC.length);
                } else {
                    // A comment without the magic is kept as is, and one whole record is appended.
                    // Example: with a 10-byte old comment and a 5-byte channel, the length becomes
                    // 23 plus the magic length, and the seek lands 22 + 10 bytes past the EOCD
                    // start, just after the old comment.
                    len = V1Helper.getUnsignedShort(eocdAndOffsetInFile.getFirst(), 20);
                    len += totalSize;
                    // 设置comment总长度
                    randomAccessFile.seek(eocdAndOffsetInFile.getSecond() + 20);
                    V1Helper.writeShort(len, randomAccessFile);
                    // 跳到原有comment内容之后
                    randomAccessFile.seek(eocdAndOffsetInFile.getSecond() + 22 + len - totalSize);
                    randomAccessFile.write(id4Bytes);
                    V1Helper.writeShort(id4Bytes.length, randomAccessFile);
                    // channel
                    randomAccessFile.write(channelInfo);
                    V1Helper.writeShort(channelInfo.length, randomAccessFile);
                    // realChannelMagic
                    randomAccessFile.write(ChannelConstant.CHANNEL_MAGIC);
                }
            }
        } catch (Throwable t) {
            // The file is closed before the error is rethrown; on success it is closed after the
            // try.
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
            throw t;
        }
        randomAccessFile.close();
    }

    public static void writeChannel(File apkFile,int id,byte[] channelBytes,int walleVersion){
        if(walleVersion==1){
            try {
                writeV1Channel(apkFile, id, channelBytes);
            } catch (Exception e) {
                // Version 1 errors are rethrown unchecked, as on the signing-block path.
                throw new RuntimeException(e);
            }
            return;
        }

        // Carries every remaining id-value pair into a new block and appends the channel under the
        // given id; updateSigningBlock has already removed the padding pair.
        BlockHandler<Map<Integer, ByteBuffer>, ApkSigningBlock> channelHandler = new BlockHandler<Map<Integer, ByteBuffer>, ApkSigningBlock>() {
            @Override
            public ApkSigningBlock handle(Map<Integer, ByteBuffer> blockMap) {
                ApkSigningBlock signingBlock = new ApkSigningBlock();
                for (Map.Entry<Integer, ByteBuffer> entry : blockMap.entrySet()) {
                    signingBlock.addPayload(new ApkSigningPayload(entry.getKey(), entry.getValue()));
                }
                ByteBuffer channelBuffer = ByteBuffer.wrap(channelBytes).order(ByteOrder.LITTLE_ENDIAN);
                ApkSigningPayload channelPayload = new ApkSigningPayload(id, channelBuffer);
                signingBlock.addPayload(channelPayload);
                return signingBlock;
            }
        };
        updateSigningBlock(apkFile,channelHandler);
    }

    public static void updateSigningBlock(File apkFile, BlockHandler<Map<Integer, ByteBuffer>, ApkSigningBlock> handler) {
        try (RandomAccessFile apk = new RandomAccessFile(apkFile, "rw");) {
            FileChannel fc = apk.getChannel();
            // 1. 根据eocd找到central directory
            long eocdPos = ApkFileUtil.findZipCommentLength(fc);
            long cdStart = ApkFileUtil.findCentralDirStartOffset(fc, eocdPos);

            // 2. 根据central directory找到block
            Pair<ByteBuffer, Long> blockPair = ApkFileUtil.findApkSigningBlock(fc, cdStart);
            Map<Integer, ByteBuffer> blockMap = new HashMap<>(ApkFileUtil.findIdValues(blockPair.first));// 原始的block map
            // 0x42726577: padding block id
            boolean needPadding = blockMap.remove(0x42726577) != null;
            // 3. handle
            ApkSigningBlock signingBlock = handler.handle(blockMap);
            // 4. padding
            if (needPadding) {
                padSigningBlock(signingBlock);
            }
            // 5. 备份 central directory
            long blockEnd = blockPair.second;// block 起始
            apk.seek(cdStart);
            // Everything from cdStart to end of file is saved, which covers the central directory
            // and the end record; it must be read before step 6, because the new block may run
            // past the old cdStart.
            int cdSize = (int) (fc.size() - cdStart);// cd大小
            byte[] cdBytes = new byte[cdSize];
            apk.read(cdBytes);

            // 6. 写block
            fc.position(blockEnd);
            long blockLen = signingBlock.writeTo(apk);

            // 7. 写cd
            apk.write(cdBytes);

            // 8. 写eocd中的cd偏移量
            apk.setLength(apk.getFilePointer());
            // The file was just truncated to the write position, which drops leftover bytes when
            // the new block is shorter, so fc.size() is the new end of file.
            apk.seek(fc.size() - eocdPos - 6);
            ByteBuffer cdStartBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);

            // Reduces to blockEnd + blockLen + 8; ZIP readers find the central directory through
            // this field, so it must hold the offset where cdBytes were written. Example: a block
            // at 1000 with blockLen 4088 gives 5096.
            cdStartBuffer.putInt((int) (blockLen + cdStart + 8 - (cdStart - blockEnd)));

            ((Buffer) cdStartBuffer).flip();
            apk.write(cdStartBuffer.array());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Puts the code under auth_code, encodes the JSON text with XBoxUtils and writes it on the
     * signing-block path under a fixed id; a JSONException from put leaves the file unchanged.
     */
    public static void writeAuthCode(File path, String authCode){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("auth_code", authCode);
            writeChannel(path, 0x3387FFFF, XBoxUtils.encode(jsonObject.toString()).getBytes(ApkFileUtil.CHARSET),2);
        } catch (JSONException e) {}
    }

    /**
     * The 32 counts the block's two 8-byte size fields and 16-byte magic, and the 12 the new
     * entry's 8-byte length and 4-byte id, so the block reaches a multiple of 4096. Example:
     * payloads of 1000 give 1032 and padding 3052, and 1032 + 3052 + 12 = 4096; a remainder of
     * 4090 gives -6, which becomes 4090, reaching 8192.
     */
    public static void padSigningBlock(ApkSigningBlock signingBlock){
        int payloadsSize = 0;
        for (ApkSigningPayload payload : signingBlock.payloads) {
            payloadsSize += payload.totalSize;
        }

        int blockSize = payloadsSize + 32;
        int paddingSize = blockSize % 4096;
        if (paddingSize == 0) {
            return;
        }
        paddingSize = 4096 - paddingSize - 12;
        if (paddingSize < 0) {
            paddingSize += 4096;
        }
        ByteBuffer padding = ByteBuffer.allocate(paddingSize).order(ByteOrder.LITTLE_ENDIAN);
        ApkSigningPayload apkSigningPayload = new ApkSigningPayload(0x42726577, padding);
        signingBlock.addPayload(apkSigningPayload);
    }
}
