/*
 * Holds the two byte markers the channel code matches. CHANNEL_MAGIC is searched for in zip
 * comments by V1Helper, and APK_SIG_BLOCK_MAGIC is compared with the block's last 16 bytes and
 * written by ApkSigningBlock.
 */
package com.m.channel.common;

import java.nio.charset.StandardCharsets;

public class ChannelConstant {
    /**
     * Ends a zip comment that holds channel records.
     */
    public static final byte[] CHANNEL_MAGIC = "MCHANNEL".getBytes(StandardCharsets.US_ASCII);

    /**
     * Ends the APK Signing Block.
     */
    public static final byte[] APK_SIG_BLOCK_MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.US_ASCII);
}
