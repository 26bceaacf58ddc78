/*
 * A command-line entry for BlockWriter.writeChannel. It takes the APK path, id, channel and
 * version from exactly four arguments, writes the channel and prints the file's resulting length.
 */
package com.m.channel.example;

import com.m.channel.writer.BlockWriter;

import java.io.File;
import java.nio.charset.StandardCharsets;

/**
 * Writes a channel into an APK: version 1 into the zip comment, any other into the signing block.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.m.channel.example.WriteChannelExample -Dexec.args="app.apk 0x71777777 huawei 2"
 */
public class WriteChannelExample {

    public static void main(String[] args) {
        if (args.length != 4) {
            System.err.println("usage: WriteChannelExample <apk> <id> <channel> <version>");
            System.exit(2);
        }
        File apk = new File(args[0]);
        // Integer.decode accepts a 0x-prefixed hex id as well as a decimal one. The channel text
        // is passed on as its UTF-8 bytes.
        BlockWriter.writeChannel(apk, Integer.decode(args[1]), args[2].getBytes(StandardCharsets.UTF_8), Integer.parseInt(args[3]));
        System.out.println("wrote channel " + args[2] + " into " + apk + ", " + apk.length() + " bytes");
    }
}
