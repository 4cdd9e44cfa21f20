/*
 * Wraps RSA in two roles: a seed-built instance generates a 2048-bit key pair and can decrypt,
 * while an instance built from a hex exponent and modulus holds only a cipher set up for
 * encryption. encrypt cuts text longer than 53 characters into chunks, encrypts each one and emits
 * space-separated hex blocks. decrypt takes such a string apart on spaces, decrypts each block and
 * joins the clear bytes before decoding them to text. Custom serialization writes and reads the
 * key fields in a fixed order. Algorithm, transformation and charset names come from the strings
 * table built when the class loads.
 */
package com.esri.arcgis.discovery.util;

import com.esri.arcgis.discovery.CommonLogCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

public class RSACrypto implements Serializable {
   /**
    * Set only by initKeyPair or readObject; decrypt takes the private key from here, so an
    * instance made from an exponent and modulus fails in decrypt with the wrapped exception.
    */
   KeyPair keyPair = null;
   PrivateKey privateKey = null;
   RSAPublicKey publicKey = null;
   /**
    * Lowercase hex from BigInteger.toString(16), the form the second constructor parses back.
    */
   String publicExponent = null;
   String modulus = null;
   /**
    * 2048 bits gives 256-byte RSA blocks.
    */
   private static final int KEY_SIZE = 2048;
   private static final long serialVersionUID = 0L;
   /**
    * Set only by the exponent/modulus constructor and never serialized, so it stays null on
    * seed-built and deserialized instances, where encrypt then returns null.
    */
   Cipher cipher = null;
   public static final String RSA = "rsa";
   public static final String PUBLIC_KEY = "";
   public static final String MODULUS = "";

   public RSACrypto(long keySeed) throws NoSuchAlgorithmException {
      this.initKeyPair(keySeed);
   }

   /**
    * Both strings are parsed as base 16, e.g. "10001" gives 65537; non-hex input throws
    * NumberFormatException. The key only initialises the cipher and is not stored, so getPublicE
    * and getModulus return null here.
    */
   public RSACrypto(String publicExp, String modulus) throws Exception {
      KeyFactory factory = KeyFactory.getInstance(strings[3]);
      BigInteger mod = new BigInteger(modulus, 16);
      BigInteger exp = new BigInteger(publicExp, 16);
      RSAPublicKeySpec pubSpec = new RSAPublicKeySpec(mod, exp);
      PublicKey publicKey = factory.generatePublic(pubSpec);
      this.cipher = Cipher.getInstance(strings[2]);
      this.cipher.init(Cipher.ENCRYPT_MODE, publicKey);
   }

   private void initKeyPair(long keySeed) throws NoSuchAlgorithmException {
      // Called only from the constructor, where both fields are still null, so a key pair is
      // always generated.
      if (this.publicExponent == null || this.modulus == null) {
         KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(strings[4]);
         SecureRandom rand = SecureRandom.getInstance(strings[5]);
         // Generated seed material goes in first, then the caller's seed is added to the same
         // generator.
         rand.setSeed(rand.generateSeed(32));
         rand.setSeed(keySeed);
         keyPairGen.initialize(KEY_SIZE, rand);
         this.keyPair = keyPairGen.generateKeyPair();
         this.publicKey = (RSAPublicKey)this.keyPair.getPublic();
         this.publicExponent = this.publicKey.getPublicExponent().toString(16);
         this.modulus = this.publicKey.getModulus().toString(16);
         this.privateKey = this.keyPair.getPrivate();
      }

   }

   /**
    * The five fields are written in this order and readObject must read them in the same order;
    * the cipher is not written.
    */
   private void writeObject(ObjectOutputStream out) throws IOException {
      out.writeObject(this.keyPair);
      out.writeObject(this.privateKey);
      out.writeObject(this.publicKey);
      out.writeObject(this.publicExponent);
      out.writeObject(this.modulus);
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      this.keyPair = (KeyPair)in.readObject();
      // The cast means a private key in the stream that is not an RSA key fails with
      // ClassCastException.
      this.privateKey = (RSAPrivateKey)in.readObject();
      this.publicKey = (RSAPublicKey)in.readObject();
      this.publicExponent = (String)in.readObject();
      this.modulus = (String)in.readObject();
   }

   public static void main(String[] args) {
   }

   /**
    * Null input returns null. Any failure is rethrown as a plain Exception whose message is
    * DECRYPT_FAIL with the cause's message.
    */
   public String decrypt(String cipherText) throws Exception {
      String decrypted = null;

      try {
         if (cipherText != null) {
            this.privateKey = this.keyPair.getPrivate();
            Cipher cipher = Cipher.getInstance(strings[0]);
            cipher.init(Cipher.DECRYPT_MODE, this.privateKey);
            // Each space-separated token is one hex cipher block; String.split drops the trailing
            // empty token left by encrypt's final space.
            String[] cipherData = cipherText.split(" ");
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();

            for(int i = 0; i < cipherData.length; ++i) {
               byte[] cipherDataBytes = (new BigInteger(cipherData[i], 16)).toByteArray();
               byte[] clearText;
               // BigInteger.toByteArray adds a zero sign byte when the top bit is set, e.g. a
               // 256-byte block starting 0x80 becomes 257 bytes, so that byte is stripped before
               // doFinal.
               if (cipherDataBytes[0] == 0 && cipherDataBytes.length > 1) {
                  byte[] modifiedCipherData = new byte[cipherDataBytes.length - 1];
                  System.arraycopy(cipherDataBytes, 1, modifiedCipherData, 0, modifiedCipherData.length);
                  clearText = cipher.doFinal(modifiedCipherData);
               } else {
                  clearText = cipher.doFinal(cipherDataBytes);
               }

               bOut.write(clearText);
            }

            byte[] bytes = bOut.toByteArray();
            decrypted = new String(bytes, strings[1]);
            bOut.close();
            bOut = null;
            cipherText = null;
         }

         return decrypted;
      } catch (Exception e) {
         throw new Exception(CommonLogCode.DECRYPT_FAIL.params(e.getMessage()).message());
      }
   }

   /**
    * Splits by characters, not bytes: the array holds ceil(length / max) entries, e.g. 120
    * characters with max 53 gives chunks of 53, 53 and 14; an empty string gives an empty array.
    */
   public static String[] getChunks(String st, int maxChunkSize) {
      String[] chunks = new String[(int)Math.ceil((double)st.length() / maxChunkSize)];
      int i = 0;

      for(int j = 0; j < st.length(); j += maxChunkSize) {
         if (st.length() - j < maxChunkSize) {
            chunks[i++] = st.substring(j);
         } else {
            chunks[i++] = st.substring(j, j + maxChunkSize);
         }
      }

      return chunks;
   }

   public String encrypt(String clearText) throws Exception {
      String encryptedText = null;

      try {
         // Long text produces one hex block per chunk, each followed by a space, including the
         // last; text of 53 characters or fewer produces one block with no space.
         if (clearText.length() > 53) {
            String[] clearTextChunks = getChunks(clearText, 53);
            encryptedText = "";

            for(int i = 0; i < clearTextChunks.length; ++i) {
               byte[] bData = this.cipher.doFinal(clearTextChunks[i].getBytes(strings[8]));
               String encryptedPart = hexConvert(bData, bData.length);
               encryptedText = encryptedText + encryptedPart + " ";
            }

            return encryptedText;
         } else {
            byte[] bData = this.cipher.doFinal(clearText.getBytes(strings[9]));
            return hexConvert(bData, bData.length);
         }
      } catch (Exception e) {
         return null;
      }
   }

   public String getPublicE() {
      return this.publicExponent;
   }

   public String getPrivateKey() {
      return this.publicExponent;
   }

   public String getModulus() {
      return this.modulus;
   }

   /**
    * Emits two characters per byte: the high nibble indexes strings[7] and the low nibble indexes
    * strings[6], e.g. byte 0xA3 uses index 10, then index 3. The & 240 mask keeps negative bytes
    * in 0–15. length must not exceed buf.length.
    */
   public static String hexConvert(byte[] buf, int length) {
      if (buf == null) {
         return null;
      } else {
         StringBuffer result = new StringBuffer(2 * length);

         for(int i = 0; i < length; ++i) {
            result.append(strings[7].charAt((buf[i] & 240) >> 4)).append(strings[6].charAt(buf[i] & 15));
         }

         return result.toString();
      }
   }

   /**
    * buf.length is read before the null check in the two-argument form, so null buf throws
    * NullPointerException here.
    */
   public static String hexConvert(byte[] buf) {
      return hexConvert(buf, buf.length);
   }

   private static final String stringValue;
   private static final String[] strings;

   static {
      stringValue = decode("");
      // Fills the table at class load, before any method can index strings.
      String[] s = new String[10];
      s[0] = decode("");
      s[1] = decode("");
      s[2] = decode("");
      s[3] = decode("");
      s[4] = decode("");
      s[5] = decode("");
      s[6] = decode("");
      s[7] = decode("");
      s[8] = decode("");
      s[9] = decode("");
      strings = s;
   }

   // XOR-decodes an embedded string with a repeating five-value key
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();

      for(int i = 0; i < chars.length; ++i) {
         int key;
         switch (i % 5) {
            case 0:
               key = 77;
               break;
            case 1:
               key = 15;
               break;
            case 2:
               key = 92;
               break;
            case 3:
               key = 117;
               break;
            default:
               key = 11;
         }

         chars[i] = (char)(chars[i] ^ key);
      }

      // XOR is its own inverse, so the same routine also produces the embedded form; results are
      // interned.
      return new String(chars).intern();
   }
}
