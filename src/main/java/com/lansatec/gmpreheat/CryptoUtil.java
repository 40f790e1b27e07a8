/*
 * Encrypts and decrypts strings with DES keyed by the hash string, carrying the ciphertext as
 * Base64 text; decrypt reverses encrypt for the same key. Every failure, including a null
 * argument, yields null rather than an exception.
 */
package com.lansatec.gmpreheat;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class CryptoUtil
{
    private String charset = "UTF8";
    private String algorithm = "DES";
    private int base64Flags = Base64.DEFAULT;

    public CryptoUtil()
    {

    }
    public String encrypt(String hash, String input)
    {
        String outText = null;
        if (hash!=null && input != null)
		{
			try
			{
				// DESKeySpec uses the first 8 bytes of the UTF-8 key and throws when there are
				// fewer, which the empty catch turns into a null result.
				DESKeySpec keySpec = new DESKeySpec(hash.getBytes(charset));
				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
				SecretKey key = keyFactory.generateSecret(keySpec);
				byte[] clearText = input.getBytes(charset);
				Cipher cipher = Cipher.getInstance(algorithm);
				cipher.init(Cipher.ENCRYPT_MODE, key);
				outText = Base64.encodeToString(cipher.doFinal(clearText), base64Flags);

				// Base64.DEFAULT wraps its output with newlines, so these are stripped to return a
				// single-line string.
				if (outText.contains("\n")){
					outText = outText.replace("\n","");							
				}
			} catch (Exception e)
			{
			}
		}
        return outText;
    }
    public String decrypt(String hash, String input)
    {
        String outText = null;

        if (hash!=null && input != null)
		{
			try
			{
				byte[] encrypedPwdBytes = Base64.decode(input, base64Flags);
				DESKeySpec keySpec = new DESKeySpec(hash.getBytes(charset));
				SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
				SecretKey key = keyFactory.generateSecret(keySpec);
				Cipher cipher = Cipher.getInstance(algorithm);
				cipher.init(Cipher.DECRYPT_MODE, key);
				byte[] plainTextPwdBytes = (cipher.doFinal(encrypedPwdBytes));
				// The plaintext bytes are turned back into text with the platform default charset.
				outText = new String(plainTextPwdBytes);
			} catch (Exception e){                
			}
		}
        return outText;
    }
}
