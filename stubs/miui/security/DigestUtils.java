/*
 * Stand-in for the MIUI platform SDK's miui.security.DigestUtils: a real digest through
 * java.security.MessageDigest.
 */
package miui.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

    public static byte[] get(byte[] data, String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
