package eu.quatavan.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Login and password changes send the SHA-1 of the password; request keys are MD5 hashes. */
public class OtoSecurityTest {

    @Test
    public void hashesAreLowercaseHexOfTheUtf8Text() {
        // non-ASCII letters hashed as UTF-8; the 0x0b byte keeps its leading zero
        assertEquals("3c6a2643731bcca0e149418de30bad97a28a9cc2", OtoSecurity.sha1("Zażółć1"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", OtoSecurity.md5("abc"));
        assertEquals(OtoSecurity.Hash.LINK.getHash("42"), OtoSecurity.Hash.LINK.getHash(42));
    }
}
