/*
 * Hashes text to lowercase hex digests with SHA-1 or MD5, and derives keyed tokens through the
 * Hash enum. A Hash constant puts its key into a fixed pattern at the {{key}} marker and passes
 * the result to md5, so the same key gives a different digest for each constant. Both digest
 * methods encode the text as UTF-8 and return null if the algorithm or charset is unavailable.
 */
package eu.quatavan.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class OtoSecurity {
    private static final String DEFAULT_CHARSET = "utf-8";
    /**
     * Every Hash pattern holds this marker once; getHash replaces it with the key text.
     */
    private static final String KEY_PATTERN = "{{key}}";
    private static final String HASH_ALGORITHM_SHA1 = "SHA-1";
    private static final String HASH_ALGORITHM_MD5 = "MD5";

    /**
     * Not instantiable.
     */
    private OtoSecurity() {

    }

    /**
     * Computes SHA1 hash value for given text.
     *
     * @param text text to hashing
     * @return SHA1 hashed text in lower case format
     */
    public static String sha1(String text) {
        MessageDigest sha1;

        try {
            sha1 = MessageDigest.getInstance(HASH_ALGORITHM_SHA1);
            byte[] bytes = text.getBytes(DEFAULT_CHARSET);
            sha1.update(bytes, 0, bytes.length);
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        // convertToHex turns the 20-byte SHA-1 digest into 40 hex characters.
        return convertToHex(sha1.digest());
    }

    /**
     * Computes MD5 hash value for given text.
     *
     * @param text text to hashing
     * @return MD5 hashed text in lower case format
     */
    public static String md5(String text) {
        MessageDigest md5;

        try {
            md5 = MessageDigest.getInstance(HASH_ALGORITHM_MD5);
            md5.update(text.getBytes(DEFAULT_CHARSET));
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }

        byte messageDigest[] = md5.digest();
        StringBuilder textHex = new StringBuilder();
        for (int i = 0; i < messageDigest.length; ++i) {
            // Writes the high nibble and then the low nibble of each byte as one hex digit each,
            // so leading zeros are kept: byte 0x0A gives 0a, and the 16-byte digest gives 32
            // characters. The & 0xf drops the sign bits that >> copies in for negative bytes.
            textHex.append(Integer.toHexString((messageDigest[i] >> 4) & 0xf));
            textHex.append(Integer.toHexString((messageDigest[i] >> 0) & 0xf));
        }

        return textHex.toString();
    }

    /**
     * Simple converting byte array to text HEX format.
     *
     * @param data input byte array
     * @return hex formatted text in lower case format
     */
    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // b is promoted to int with sign extension before >>>, so the mask is needed: byte
            // 0xFF becomes -1, shifts to 0x0FFFFFFF and masks to 15.
            int halfByte = (b >>> 4) & 0x0F;
            int twoHalfByte = 0;
            // Runs twice, counted by twoHalfByte: first for the high nibble set above, then for
            // the low nibble set at the end of the first pass. Values 0 to 9 map to digits and 10
            // to 15 map to a to f, so 0x3C gives 3c.
            do {
                buf.append(
                        (0 <= halfByte) && (halfByte <= 9) ? (char) ('0' + halfByte) : (char) ('a' + (halfByte - 10))
                );
                halfByte = b & 0x0F;
            } while (twoHalfByte++ < 1);
        }

        return buf.toString();
    }

    public enum Hash {
        CONVERSATION("CONVERSATION_SALT_PLACEHOLDER${{key}}#SALT_SUFFIX_PLACEHOLDER"),
        NOTIFICATION("NOTIFICATION_SALT_PLACEHOLDER${{key}}#SALT_SUFFIX_PLACEHOLDER"),
        LINK("LINK_SALT_PLACEHOLDER${{key}}#SALT_SUFFIX_PLACEHOLDER"),
        RESERVATION("RESERVATION_SALT_PLACEHOLDER${{key}}#SALT_SUFFIX_PLACEHOLDER"),
        RESERVATION_DRIVER("RESERVATION_DRIVER_SALT_PLACEHOLDER${{key}}#SALT_SUFFIX_PLACEHOLDER"),
        RESERVATION_PASSENGER("RESERVATION_PASSENGER_SALT_PLACEHOLDER${{key}}#SALT_SUFFIX_PLACEHOLDER"),
        CARNET("CARNET_SALT_PLACEHOLDER${{key}}#SALT_SUFFIX_PLACEHOLDER"),;

        private String mPattern;

        Hash(String pattern) {
            this.mPattern = pattern;
        }

        public String getHash(int key) {
            // Int keys are hashed by their decimal text.
            return getHash(String.valueOf(key));
        }

        public String getHash(String key) {
            // A single String argument resolves to this overload rather than the varargs one.
            // Every marker occurrence is replaced before md5 runs, so a null result comes from md5
            // failing.
            return OtoSecurity.md5(mPattern.replace(OtoSecurity.KEY_PATTERN, key));
        }

        public String getHash(String... keys) {
            // The keys are passed with the | separator to Utility.implode, and its result fills
            // the marker before hashing.
            return OtoSecurity.md5(mPattern.replace(OtoSecurity.KEY_PATTERN, Utility.implode("|", keys)));
        }
    }
}
