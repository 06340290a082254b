/*
 * Turns a string into a lowercase hex digest with SHA-256 or MD5, after encoding it with the
 * platform default charset.
 */
package net.jalrono.base.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Hash {

    public static String sha256(String text) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) { }
        digest.reset();
        digest.update(text.getBytes());
        byte[] bytes = digest.digest();

        StringBuilder sb = new StringBuilder();

        for(int i=0; i< bytes.length ;i++)
        {
            // Adding 0x100 forces three hex digits, and the first is dropped to keep a leading
            // zero; byte 5 gives "105" and then "05", and byte -1 gives 255+256=511, "1ff" and
            // then "ff".
            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }

        return sb.toString();
    }

    public static String md5(String s) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(s.getBytes());
            byte[] bytes = messageDigest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : bytes) {
                String hex = Integer.toHexString(0xFF & b);
                // toHexString drops leading zeros, so a value such as 0x0a becomes "a" and is
                // padded to "0a".
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only if MD5 is unavailable, and callers then get an empty string.
        return "";
    }

    private Hash() {
    }

}
