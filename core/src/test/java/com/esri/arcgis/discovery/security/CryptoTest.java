/*
 * Checks the project's Base64 against java.util.Base64, which is written in full because it shares
 * the simple name. It then checks that decoding reverses encoding, which text counts as Base64,
 * and how RSACrypto.getChunks cuts a string into pieces.
 */
package com.esri.arcgis.discovery.security;

import static org.junit.jupiter.api.Assertions.*;

import com.esri.arcgis.discovery.util.RSACrypto;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class CryptoTest {

    @Test
    void encodingMatchesTheStandardAlphabetAndPadding() {
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        // All 256 byte values between them produce every symbol of the alphabet.
        assertArrayEquals(java.util.Base64.getEncoder().encode(all), Base64.encode(all));
        // Prefixes of "foobar" of length 0 to 6 cover each padding case: 1 leftover byte gives
        // "==", 2 give "=", and 0 give no padding.
        String[] expected = {"", "Zg==", "Zm8=", "Zm9v", "Zm9vYg==", "Zm9vYmE=", "Zm9vYmFy"};
        for (int n = 0; n < expected.length; n++) {
            byte[] plain = "foobar".substring(0, n).getBytes(StandardCharsets.US_ASCII);
            assertEquals(expected[n], new String(Base64.encode(plain), StandardCharsets.US_ASCII));
        }
    }

    @Test
    void decodingReversesEncoding() {
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        for (int n = 0; n <= 3; n++) {
            // The tails start at 250-n, so they are 6, 7, 8 and 9 bytes long, leaving 0, 1, 2 and
            // 0 bytes over, each with high byte values.
            byte[] plain = java.util.Arrays.copyOfRange(all, 250 - n, 256);
            assertArrayEquals(plain, Base64.decode(Base64.encode(plain)));
        }
        assertArrayEquals("foo".getBytes(), Base64.decode("Zm9v".getBytes()));
        // Padding on its own decodes to an empty array.
        assertEquals(0, Base64.decode("==".getBytes()).length);
    }

    @Test
    void recognisesBase64Text() {
        // The standard alphabet and '=' are accepted; a space, the URL-safe '-' and '_', and a
        // negative byte are refused.
        assertTrue(Base64.isBase64("AZaz09+/=="));
        assertFalse(Base64.isBase64("Zm9v Yg"));
        assertFalse(Base64.isBase64("Zm9v-_"));
        assertFalse(Base64.isArrayByteBase64(new byte[] {'Q', -61}));
    }

    @Test
    void textIsCutIntoChunksOfTheGivenSize() {
        // The last chunk holds the remainder; an exact multiple leaves no empty tail, and an empty
        // string gives no chunks.
        assertArrayEquals(new String[] {"abc", "def", "g"}, RSACrypto.getChunks("abcdefg", 3));
        assertArrayEquals(new String[] {"abc", "def"}, RSACrypto.getChunks("abcdef", 3));
        assertEquals(0, RSACrypto.getChunks("", 3).length);
    }
}
