/*
 * Turns strings into URL-friendly ciphertext text and back with a javax.crypto Cipher keyed from a
 * password. A constructor stores the password and calls initKeys, which builds the key and IV
 * once. After that, encrypt and decrypt each get a fresh Cipher from createEncryptor or
 * createDecryptor. Encryption runs cipher, then Base64, then swaps '+', '/' and '=' for '-', '_'
 * and '.'; decryption undoes those steps in reverse order. Algorithm names, charset names and
 * error prefixes come from the strings table, and any failure is rethrown as SecurityException.
 */
package com.esri.arcgis.discovery.security;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCryptographer {

    private String password = null;
    private IvParameterSpec iv = null;
    private SecretKeySpec key = null;
    /**
     * The same 16 bytes are the IV for every instance and call, so decrypt can reverse encrypt
     * without any IV being stored with the ciphertext.
     */
    private final static byte[] ivBytes = new byte[] { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10 };
 
    /**
     * Indexes used: 5 is the default password, 6 the key algorithm, 7 and 9 the cipher
     * transformations, 2 and 3 charset names, and 0, 1, 4, 8 and 10 error-message prefixes.
     */
    private static final String[] strings;

    static {
        // Decode the obfuscated string table
        String[] encoded = { "", "", "", "", "", "", "", "", "", "", "" };
        String[] array = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] c = encoded[i].toCharArray();
            for (int j = 0; j < c.length; ++j) {
                int mask;
                // The mask cycles by position through 60, 51, 97, 62, 44 and then repeats, so the
                // character at j=7 (7 % 5 = 2) is XORed with 97.
                switch (j % 5) {
                    case 0:
                        mask = 60;
                        break;
                    case 1:
                        mask = 51;
                        break;
                    case 2:
                        mask = 97;
                        break;
                    case 3:
                        mask = 62;
                        break;
                    default:
                        mask = 44;
                        break;
                }
                c[j] ^= mask;
            }
            array[i] = new String(c).intern();
        }
        strings = array;
    }

    public AESCryptographer() throws SecurityException {
        this(strings[5]);
    }
 
    public AESCryptographer(String password) throws SecurityException {
        this.password = password;
        // Must run here because both cipher factories read key and iv.
        initKeys();
    }
 
    private void initKeys() {
        // Raw password bytes, zero-padded to the key size
        byte[] rawBytes = password.getBytes();
        // Create a 128 bit key, truncating longer passwords
        byte[] keyBytes = new byte[16];
        // Example: "abc" copies 3 bytes and leaves 13 zero bytes, while a 20-byte password keeps
        // only its first 16 bytes, so passwords sharing those 16 bytes give the same key.
        int length = rawBytes.length;
        if (length > keyBytes.length) {
            length = keyBytes.length;
        }
        System.arraycopy(rawBytes, 0, keyBytes, 0, length);
        iv = new IvParameterSpec(ivBytes, 0, ivBytes.length);
        key = new SecretKeySpec(keyBytes, strings[6]);
    }
 
    /**
     * Encrypts a string and returns the result as URL-safe Base64 text.
     */
    public String encrypt(String input) throws SecurityException, UnsupportedEncodingException {
        try {
            Cipher encryptor = createEncryptor();
            // Base64 output contains only ASCII bytes, so the per-byte char cast below keeps every
            // character intact.
            byte[] result = Base64.encode(encryptor.doFinal(input.getBytes(strings[3])));
            StringBuffer buffer = new StringBuffer(result.length);
            for (int i = 0; i < result.length; ++i) {
                buffer.append((char)result[i]);
            }
            // URL-safe substitutions
            return buffer.toString().replace('+', '-').replace('/', '_').replace('=', '.');
        } 
        catch (Exception e) {
            // The UnsupportedEncodingException from getBytes is also caught here and wrapped with
            // the strings[4] prefix.
            throw new SecurityException(strings[4] + e.getMessage());
        }
    }
 
    /**
     * Decrypts a string produced by {@link #encrypt(String)}.
     */
    public String decrypt(String input) throws SecurityException, UnsupportedEncodingException {
        try {
            // The cipher is built before the null check, so a setup failure is reported ahead of a
            // null input.
            Cipher decryptor = createDecryptor();
            if (input == null) {
                throw new SecurityException(strings[1]);
            }
            
            // These three replacements undo the substitutions in encrypt, because DECODE_TABLE
            // only maps '+', '/' and '='.
            input = input.replace('_', '/');
            input = input.replace('-', '+');
            input = input.replace('.', '=');
            byte[] encrypted = Base64.decode(input.getBytes());
            byte[] result = decryptor.doFinal(encrypted);
            String encoding = strings[2];
            
            return new String(result, encoding);
        }
        catch (Exception e) {
            // This also catches the SecurityException thrown for null input, so that message ends
            // up carrying two prefixes.
            throw new SecurityException(strings[0] + e.getMessage());
        }
    }
 
    private Cipher createEncryptor() throws SecurityException {

        try {
            // Each call creates its own Cipher, so concurrent calls on one instance share no
            // cipher state.
            Cipher cipher = Cipher.getInstance(strings[7]);
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            return cipher;
        }
        catch (Exception e) {
            throw new SecurityException(strings[8] + e.getMessage());
        }
    }
 
    private Cipher createDecryptor() throws SecurityException {

        try {
            // This transformation must be compatible with strings[7], or decrypt cannot reverse
            // encrypt.
            Cipher cipher = Cipher.getInstance(strings[9]);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            return cipher;
        }
        catch (Exception e) {
            throw new SecurityException(strings[10] + e.getMessage());
        }
    }
}
