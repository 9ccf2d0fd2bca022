/*
 * Checks the triple-DES helpers against fixed vectors and against the JDK's own DESede cipher,
 * after putting Bouncy Castle first among the security providers. One test traces known outputs
 * and the ways the 16-byte-key methods split or rearrange their input. The other pins the exact
 * messages of the length errors.
 */
package com.ralrero.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionHelperTest {

    /** The host's part: a provider that takes two-key (16-byte) DESede keys, as Android's does. */
    @BeforeClass
    public static void registerProvider() {
        // Position 1 puts this provider ahead of all others, so a Cipher lookup that names no
        // provider reaches it first.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    private static final ByteHexHelper HEX = ByteHexHelper.getInstance();

    @Test
    public void tdesMatchesKnownResultsWithTwoAndThreeKeys() throws Exception {
        EncryptionHelper helper = EncryptionHelper.getInstance();
        // K1 = K2 (= K3) reduces TDES to single DES: the classic DES vector.
        byte[] des = helper.encrypt_tdes(HEX.hexStringToByteArray("0123456789ABCDEF0123456789ABCDEF"),
                HEX.hexStringToByteArray("4E6F772069732074"));
        assertEquals("3FA40E8A984D4815", HEX.bytesArrayToHexString(des));

        // A two-key TDES key K1K2 is the three-key key K1K2K1.
        byte[] k16 = HEX.hexStringToByteArray("0123456789ABCDEFFEDCBA9876543210");
        byte[] k24 = HEX.hexStringToByteArray("0123456789ABCDEFFEDCBA98765432100123456789ABCDEF");
        byte[] msg = HEX.hexStringToByteArray("00112233445566778899AABBCCDDEEFF");
        // SunJCE is named so the reference result comes from the JDK with the full 24-byte key,
        // not from the helper's provider. ECB with no padding needs the 16-byte message to be
        // whole 8-byte blocks.
        Cipher jdk = Cipher.getInstance("DESede/ECB/NoPadding", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k24, "DESede"));
        assertArrayEquals(jdk.doFinal(msg), helper.encrypt_tdes_16bytes(k16, msg));
        assertArrayEquals(jdk.doFinal(msg), helper.encrypt_tdes(k24, msg));

        byte[] m1 = HEX.hexStringToByteArray("0011223344556677");
        byte[] m2 = HEX.hexStringToByteArray("8899AABBCCDDEEFF");
        assertArrayEquals(helper.encrypt_tdes_16bytes(k16, msg), helper.encrypt_tdes_16bytes(k16, m1, m2));
        // The interleaving is traced with m1 = 0011223344556677 and m2 = 8899AABBCCDDEEFF. The
        // method must encrypt 44556677 8899AABB 00112233 CCDDEEFF, which is the tail half of m1,
        // the head half of m2, the head half of m1, then the tail half of m2.
        assertArrayEquals(helper.encrypt_tdes_16bytes(k16, HEX.hexStringToByteArray("445566778899AABB00112233CCDDEEFF")),
                helper.encrypt_tdes_16bytes_interpolate4bytes(k16, m1, m2));
    }

    @Test
    public void wrongMessageLengthsAreRefused() {
        EncryptionHelper helper = EncryptionHelper.getInstance();
        byte[] key = new byte[16];
        try {
            helper.encrypt_tdes_16bytes(key, new byte[8]);
            fail();
        } catch (Exception expected) {
            assertEquals("msg length must be 16 bytes", expected.getMessage());
        }
        try {
            helper.encrypt_tdes_16bytes_interpolate4bytes(key, new byte[8], new byte[7]);
            fail();
        } catch (Exception expected) {
            assertEquals("msg2 length must be 8 bytes", expected.getMessage());
        }
    }
}
