/*
 * Tests BlockWriter, which stores a channel id and value in an APK. The last argument of
 * writeChannel picks the mode: 1 appends a record to the zip comment, and 2 adds an id-value pair
 * to the signing block. Mode-1 tests build plain zips and read the comment back from the
 * end-of-central-directory record. Mode-2 tests first sign a zip with the JDK's keytool and the
 * apksigner tool, so apksigner must be on the PATH, then read the pairs back through ApkFileUtil.
 * Bad arguments and files that are not APKs must throw and leave the files byte for byte
 * unchanged.
 */
package com.m.channel.writer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.m.channel.common.ApkFileUtil;
import com.m.channel.common.ChannelConstant;
import com.m.channel.common.V1Helper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BlockWriterTest {
    /**
     * TemporaryFolder gives each test fresh files and deletes them after it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void v1ChannelFillsAnEmptyComment() throws Exception {
        // A null comment leaves the zip with an empty comment.
        File apk = zip(null);
        BlockWriter.writeChannel(apk, 7, bytes("huawei"), 1);
        // The id 7 appears as the four big-endian bytes 0,0,0,7. The pairs 4,0 and 6,0, read as
        // little-endian shorts, equal the id's four bytes and the value's six bytes. The magic
        // comes last.
        assertArrayEquals(concat(new byte[]{0, 0, 0, 7, 4, 0}, bytes("huawei"), new byte[]{6, 0}, ChannelConstant.CHANNEL_MAGIC), comment(apk));
    }

    @Test
    public void v1KeepsAnOldCommentAndEarlierRecords() throws Exception {
        File apk = zip("note");
        BlockWriter.writeChannel(apk, 1, bytes("a"), 1);
        BlockWriter.writeChannel(apk, 2, bytes("bb"), 1);
        // The old comment stays first and the records follow in call order. The magic appears
        // once, at the very end, not after each record.
        assertArrayEquals(concat(bytes("note"), new byte[]{0, 0, 0, 1, 4, 0}, bytes("a"), new byte[]{1, 0}, new byte[]{0, 0, 0, 2, 4, 0}, bytes("bb"), new byte[]{2, 0}, ChannelConstant.CHANNEL_MAGIC), comment(apk));
    }

    @Test
    public void v2ChannelIsAPaddedPairAndKeepsTheSignature() throws Exception {
        File apk = signedApk();
        BlockWriter.writeChannel(apk, 0x71777777, bytes("huawei"), 2);
        // An exit code of 0 from apksigner shows that the signature still verifies after the pair
        // was added.
        assertEquals(0, run("apksigner", "verify", "--min-sdk-version", "24", apk.getPath()));
        Map<Integer, ByteBuffer> pairs = pairs(apk);
        assertEquals(ByteBuffer.wrap(bytes("huawei")), pairs.get(0x71777777));
        // 32 bytes of block overhead plus 12 bytes per pair, counted over every pair including any
        // padding pair, must fill whole 4096-byte pages.
        int size = 32;
        for (ByteBuffer value : pairs.values()) {
            size += 12 + value.remaining();
        }
        assertEquals(0, size % 4096);
    }

    @Test
    public void authCodeIsEncodedJsonPair() throws Exception {
        File apk = signedApk();
        BlockWriter.writeAuthCode(apk, "c0de");
        ByteBuffer value = pairs(apk).get(0x3387FFFF);
        byte[] encoded = new byte[value.remaining()];
        value.get(encoded);
        assertEquals("{\"auth_code\":\"c0de\"}", new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8));
    }

    @Test
    public void paddingRoundsTheBlockUpTo4096() throws Exception {
        // Pairs of 1000 bytes, of 4058 (4090 with the overhead: one more page) and of 4064 (none).
        int[][] cases = {{1000, 4096}, {4058, 8192}, {4064, 4096}};
        for (int[] c : cases) {
            ApkSigningBlock block = new ApkSigningBlock();
            // The value is 12 bytes shorter than c[0], so with its header the pair takes exactly
            // c[0] bytes. For 1000, for example, 1000 + 32 = 1032, and padding fills the rest up
            // to 4096.
            block.addPayload(new ApkSigningPayload(1, ByteBuffer.allocate(c[0] - 12)));
            BlockWriter.padSigningBlock(block);
            try (RandomAccessFile file = new RandomAccessFile(tmp.newFile(), "rw")) {
                // writeTo returns 8 less than the length it leaves in the file, for example 4088
                // for a 4096-byte block.
                assertEquals(c[1] - 8, block.writeTo(file));
                assertEquals(c[1], file.length());
            }
        }
    }

    @Test
    public void badArgumentsAndFilesThatAreNoApkChangeNothing() throws Exception {
        File apk = zip(null);
        File text = tmp.newFile();
        Files.write(text.toPath(), bytes("no zip"));
        byte[] zipBytes = Files.readAllBytes(apk.toPath());
        // A missing file is rejected as a parameter error, which arrives as the cause of the
        // RuntimeException.
        RuntimeException e = assertThrows(RuntimeException.class, () -> BlockWriter.writeChannel(new File(tmp.getRoot(), "none"), 1, bytes("a"), 1));
        assertTrue(e.getCause().getMessage().startsWith("param error"));
        // A null value is rejected the same way, before the zip is touched.
        e = assertThrows(RuntimeException.class, () -> BlockWriter.writeChannel(apk, 1, null, 1));
        assertTrue(e.getCause().getMessage().startsWith("param error"));
        // A text file fails in both modes, since it has no zip structure to find.
        assertThrows(RuntimeException.class, () -> BlockWriter.writeChannel(text, 1, bytes("a"), 1));
        assertThrows(RuntimeException.class, () -> BlockWriter.writeChannel(text, 1, bytes("a"), 2));
        // A zip with no signing block.
        assertThrows(RuntimeException.class, () -> BlockWriter.writeChannel(apk, 1, bytes("a"), 2));
        // Both files must read back byte for byte as before: no failure may leave a partial write.
        assertArrayEquals(bytes("no zip"), Files.readAllBytes(text.toPath()));
        assertArrayEquals(zipBytes, Files.readAllBytes(apk.toPath()));
    }

    private File zip(String comment) throws IOException {
        File file = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // apksigner wants a manifest entry; an empty one will do.
            out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write(bytes("hello"));
            // The comment is written into the end-of-central-directory record when the stream
            // closes at the end of the try block.
            out.setComment(comment);
        }
        return file;
    }

    private File signedApk() throws Exception {
        File apk = zip(null);
        File keystore = new File(tmp.getRoot(), "ks.p12");
        // The keystore and key are made fresh for each call. Any failure of keytool stops the test
        // here instead of at signing.
        assertEquals(0, run(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore.getPath(),
                "-storepass", "android", "-alias", "k", "-keyalg", "RSA", "-dname", "CN=test"));
        // Signing uses mode v2, with v4 turned off and the same minimum SDK that the later verify
        // passes.
        assertEquals(0, run("apksigner", "sign", "--ks", keystore.getPath(), "--ks-pass", "pass:android", "--min-sdk-version", "24",
                "--v2-signing-enabled", "true", "--v4-signing-enabled", "false", apk.getPath()));
        return apk;
    }

    private static int run(String... command) throws Exception {
        // Output is discarded and only the exit code is returned, after waiting for the process to
        // end.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
    }

    private static Map<Integer, ByteBuffer> pairs(File apk) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            FileChannel fc = file.getChannel();
            // The comment length locates the central directory, whose start is where the search
            // for the signing block begins.
            long cdStart = ApkFileUtil.findCentralDirStartOffset(fc, ApkFileUtil.findZipCommentLength(fc));
            return ApkFileUtil.findIdValues(ApkFileUtil.findApkSigningBlock(fc, cdStart).first);
        }
    }

    // The comment of a zip that still opens.
    private static byte[] comment(File apk) throws IOException {
        try (ZipFile zip = new ZipFile(apk); RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            // Opening the file with ZipFile and finding the entry shows the zip is still readable
            // after the write.
            assertNotNull(zip.getEntry("a.txt"));
            // The record's first 22 bytes are its fixed zip fields, so the rest is the comment.
            ByteBuffer eocd = V1Helper.getEocd(file).first;
            byte[] record = new byte[eocd.remaining()];
            eocd.get(record);
            return Arrays.copyOfRange(record, 22, record.length);
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Joins the byte arrays in argument order, so the expected comments can be built from pieces.
     */
    private static byte[] concat(byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }
}
