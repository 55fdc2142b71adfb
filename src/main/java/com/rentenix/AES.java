/*
 * Encrypts and decrypts strings with AES in CBC mode under a key derived from a fixed seed string.
 * Each result is a fresh random 16-byte IV followed by the cipher text, Base64-encoded as one
 * unwrapped line. Both directions catch every exception and return their input unchanged.
 */
package com.rentenix;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC for stored data: a random IV before the cipher text, one line of Base64.
 */
public class AES
{
	private static final String SEED = "com.rentenix.store.v1";

	private SecretKeySpec key()
		throws Exception
	{
		// The key is the first 16 bytes of the SHA-256 digest of SEED, which gives AES-128; every
		// call rebuilds the same key.
		byte[] d = MessageDigest.getInstance("SHA-256").digest(SEED.getBytes("UTF-8"));
		return new SecretKeySpec(d, 0, 16, "AES");
	}

	public String encode(String text)
	{
		try
		{
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			// A new IV per call makes the same text encrypt differently each time, and decode
			// reads that IV back from the first 16 bytes.
			c.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
			byte[] enc = c.doFinal(text.getBytes("UTF-8"));
			byte[] all = new byte[iv.length + enc.length];
			System.arraycopy(iv, 0, all, 0, iv.length);
			System.arraycopy(enc, 0, all, iv.length, enc.length);
			return Base64.encodeToString(all, Base64.NO_WRAP);
		}
		catch (Exception e)
		{
			return text;
		}
	}

	/**
	 * Text that is not ours (e.g. plain data written before) comes back unchanged.
	 */
	public String decode(String text)
	{
		try
		{
			// A decoded buffer shorter than 16 bytes, a bad padding or non-Base64 text throws here
			// or below and falls to the catch.
			byte[] all = Base64.decode(text.trim(), Base64.NO_WRAP);
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(all, 0, 16));
			// The cipher text starts after the IV; for example, a 48-byte buffer decrypts bytes 16
			// to 47.
			return new String(c.doFinal(all, 16, all.length - 16), "UTF-8");
		}
		catch (Exception e)
		{
			return text;
		}
	}
}
