/*
 * Stores strings in a private SharedPreferences file, with both names and values encrypted and
 * Base64-encoded without line breaks. Values go through AES/CBC with a fixed IV and names through
 * AES/ECB. Both are keyed by the SHA-256 hash of the constructor's passphrase, so a given name
 * always encrypts to the same stored name and can be looked up again. The three Cipher objects are
 * set up once and reused for every call.
 */
package com.belnefen.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * Class encrypting preferences for Android. Encrypts both keys and values
 * of preferences.
 * 
 */
public final class EncryptedPrefs {

   /**
    * Its first block-size bytes, taken in the platform default charset, become the IV, so it must
    * be at least that many bytes long.
    */
   private static final String SYM_XFORM_KEY = "fldsjfodasjifudslfjdsaofshaufihadsf";

   private final SharedPreferences prefs;

   private final boolean encryptKeys;

   private final Cipher encryptCipher;
   private final Cipher decryptCipher;
   private final Cipher keyCipher;

   public EncryptedPrefs(Context context, String prefFile, String symXformPassField) {
      try {
         encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
         decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
         keyCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

         final byte[] iv = new byte[encryptCipher.getBlockSize()];
         // For AES the block size is 16, so exactly 16 bytes are copied.
         System.arraycopy(SYM_XFORM_KEY.getBytes(), 0, iv, 0, encryptCipher.getBlockSize());
         final IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
         final MessageDigest sha = MessageDigest.getInstance("SHA-256");

         sha.reset();
         // SHA-256 gives 32 bytes, so the key is a 256-bit AES key whatever the passphrase length.
         byte[] key = sha.digest(symXformPassField.getBytes("UTF-8"));

         SecretKeySpec secretKey = new SecretKeySpec(key, "AES/CBC/PKCS5Padding");
         encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
         decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
         keyCipher.init(Cipher.ENCRYPT_MODE, secretKey);

         prefs = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE);

         encryptKeys = true;
      } catch (GeneralSecurityException e) {
         // Checked crypto and encoding failures become the unchecked CryptoException.
         throw new CryptoException(e);
      } catch (UnsupportedEncodingException e) {
         throw new CryptoException(e);
      }
   }

   public final void putEncrypted(String key, String value) {
      // A null value removes the entry instead of storing anything.
      if (value == null) {
         prefs.edit().remove(encryptKey(key)).commit();
      } else {
         key = encryptKey(key);
         value = encryptToBase64(value, encryptCipher);
         prefs.edit().putString(key, value).commit();
      }
   }

   public final String getDecrypted(String key) {
      String value = null;

      // A missing name returns null; a stored value that fails to decrypt, for instance under
      // another passphrase, throws CryptoException.
      if (prefs.contains(encryptKey(key))) {
         final String enc = prefs.getString(encryptKey(key), "");
         value = decryptFromBase64(enc);
      }
      return value;
   }

   private String encryptKey(String key) {
      if (encryptKeys) {
         key = encryptToBase64(key, keyCipher);
      }
      return key;
   }

   private static String encryptToBase64(String cleartext, Cipher cipher) {
      try {
         byte[] results = doCipher(cipher, cleartext.getBytes("UTF-8"));
         return Base64.encodeToString(results, Base64.NO_WRAP);
      } catch (UnsupportedEncodingException e) {
         throw new CryptoException(e);
      }
   }

   private String decryptFromBase64(String ciphertext) {
      byte[] d = Base64.decode(ciphertext, Base64.NO_WRAP);
      byte[] results = doCipher(decryptCipher, d);

      try {
         return new String(results, "UTF-8");
      } catch (UnsupportedEncodingException e) {
         throw new CryptoException(e);
      }
   }

   /**
    * Any failure in doFinal, such as bad padding, is wrapped in CryptoException.
    */
   private static byte[] doCipher(Cipher cipher, byte[] input) {
      try {
         return cipher.doFinal(input);
      } catch (Exception e) {
         throw new CryptoException(e);
      }
   }

   @SuppressWarnings("serial")
   public static final class CryptoException extends RuntimeException {
      public CryptoException(Throwable cause) {
         super(cause);
      }
   }

}
