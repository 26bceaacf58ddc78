/*
 * Resolves a host through an HTTP-DNS endpoint that takes a DES-encrypted, hex-encoded host name
 * and answers in the same encoding. resolve encrypts the name, builds the query with appId and
 * passes it to the inherited request. parseResponse decrypts a response body and fills a DnsModel
 * with its addresses and TTL. encrypt and decrypt share desCipher and the hex helpers.
 */
package com.mivaria.operate.support.dns;

import android.text.TextUtils;

import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.AlText;

import java.text.MessageFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class TxDnsResolver extends HttpDnsResolver {

    public static final String appId = "YOUR_APP_ID";

    public static final String desKey = "YOUR_KEY";

    public TxDnsResolver() {}

    @Override
    public DnsModel resolve(final String hostName) {
        final String dn = encrypt(hostName);

        String apiUrl = MessageFormat.format(
                "http://119.29.29.98/d?dn={0}&id={1}&ttl=1",
                dn, appId
        );

        // setType returns the same model, so the provider tag is applied in the return expression.
        return request(apiUrl, hostName).setType(DnsModel.tencentProvider);
    }

    // Sample: <ip>;<ip>,<ttl>
    @Override
    public DnsModel parseResponse(final String hostName, final byte[] model) {
        // The body is hex text. A failed decrypt yields an empty string, which is marked empty
        // below.
        String ans = decrypt(new String(model));

        DnsModel dnsModel = new DnsModel(hostName);

        if (!TextUtils.isEmpty(ans)) {
            // For example, "a;b,30" splits into ips "a;b" and ttl "30", giving two addresses that
            // expire 30 s from now. A lone "," splits into no parts at all and reaches the else
            // branch.
            String[] info = ans.split(",");

            if (info.length > 0) {
                String ips = info[0];
                String ttl = info.length > 1 ? info[1] : ""; // TTL seconds
                String[] ipArray = ips.split(";"); // ;号拆分多个ip

                // split drops trailing empty strings, so an ips part made only of semicolons gives
                // an empty array.
                if (ipArray.length < 1) {
                    dnsModel.markEmpty();
                } else {
                    dnsModel.addAddresses(ipArray);
                    // With no TTL part, ttl is empty and DnsModel.defaultTtlSeconds is passed as
                    // AlText.toInteger's fallback.
                    dnsModel.setTtl(AlText.toInteger(ttl, DnsModel.defaultTtlSeconds));
                }
            } else {
                dnsModel.markEmpty();
            }

        } else {
            dnsModel.markEmpty();
        }

        return dnsModel;
    }

    public final String toHex(byte[] buf) {
        StringBuilder sb = new StringBuilder();

        for (byte value : buf) {
            // Masking with 0xff maps signed bytes to 0–255, and single digits get a leading 0, so
            // each byte becomes exactly two characters: byte 10 gives "0a" and byte -1 gives "ff".
            String hex = Integer.toHexString(value & 0xff);

            if (hex.length() == 1) {
                sb.append('0');
            }

            sb.append(hex);
        }

        return sb.toString();
    }
    
    public final byte[] desCipher(int mode, byte[] buff) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");

            // The key bytes come from desKey in the platform default charset, and the same key and
            // mode serve both directions.
            SecretKeySpec key = new SecretKeySpec(desKey.getBytes(), "DES");

            cipher.init(mode, key);

            return cipher.doFinal(buff);
        } catch (Exception e) {
            AlLog.e(e, "desEncrypt error: %s", e.getMessage());
        }

        // Any failure is logged and yields an empty array, so encrypt returns "" and decrypt
        // returns an empty string instead of throwing.
        return new byte[0];
    }

    /**
     * 解密
     *
     * @param buff hex string to decrypt.
     * @return result string after decrypting.
     */
    public final String decrypt(final String buff) {
        return new String(desCipher(Cipher.DECRYPT_MODE, hexToBytes(buff)));
    }

    /**
     * 加密
     *
     * @param buff input string to encrypt.
     * @return encrypt result string.
     */
    public final String encrypt(String buff) {
        return toHex(desCipher(Cipher.ENCRYPT_MODE, buff.getBytes()));
    }

    /**
     * 16进制转二进制
     *
     * @param hexString String of Hex to translate.
     * @return byte[] to decrypt.
     */
    public final byte[] hexToBytes(String hexString) {
        int len = hexString.length();

        // Expects an even number of hex digits, and each pair becomes one byte; for example, "0a"
        // gives 10.
        byte[] bytes = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) +
                    Character.digit(hexString.charAt(i + 1), 16));
        }

        return bytes;
    }
}
