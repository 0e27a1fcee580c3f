/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, using a key built from
 * the static string and the static 8-byte IV. encryptStr turns UTF-8 text into cipher bytes and
 * then into MIME Base64 text. decryptStr reverses each step, so it only recovers text produced
 * with the same key and IV.
 */
package com.zenreno.mailchecker;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import java.util.Base64;

public class Encrypter {

    private static byte[] iv = new byte[]{(byte)0x0A,(byte)0x01,(byte)0x02,(byte)0x03,(byte)0x04,(byte)0x0B,(byte)0x0C,(byte)0x0D};
    private static String strKey="CHANGEME";
    private static String xform = "DES/CBC/PKCS5Padding";

    private static byte[] decryptBytes(byte[] encB, SecretKey key) throws Exception{
        Cipher cip = Cipher.getInstance(xform);
      /* iv - dowolna 8 bajtowa liczba, tą samą wartość należy podać przy
         deszyfrowaniu */
        cip.init(Cipher.DECRYPT_MODE,key,new IvParameterSpec(iv));
        // doFinal also strips the PKCS5 padding that encryptBytes added.
        byte[] clearB = cip.doFinal(encB);
        return clearB;
    }
    private static byte[] encryptBytes(byte[] inB, SecretKey key) throws Exception{
        Cipher cip = Cipher.getInstance(xform);
      /* iv - dowolna 8 bajtowa liczba, tą samą wartość należy podać przy
         deszyfrowaniu */
        cip.init(Cipher.ENCRYPT_MODE,key,new IvParameterSpec(iv));
        byte[] encB = cip.doFinal(inB);
        return encB;
    }

    public static String encryptStr(String input) throws Exception {

          SecretKeySpec ks = new SecretKeySpec(strKey.getBytes("UTF8"),"DES");
          byte[] encB = encryptBytes(input.getBytes("UTF8"),ks);
          // The MIME encoder breaks its output into lines of at most 76 characters separated by
          // CRLF, which the MIME decoder in decryptStr skips.
          String encStr = Base64.getMimeEncoder().encodeToString(encB);
          return encStr;
      }
    public static String decryptStr(String input) throws Exception {
        SecretKeySpec ks = new SecretKeySpec(strKey.getBytes("UTF8"),"DES");
        byte[] decB = Base64.getMimeDecoder().decode(input);
        byte[] clearB = decryptBytes(decB,ks);
        String clearStr = new String(clearB,"UTF8");
        return clearStr;
    }
}
