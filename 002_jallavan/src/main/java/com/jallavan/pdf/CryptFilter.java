/*
 * Decrypts data for one crypt filter method: RC4 when the method is "/V2", or AES when
 * StandardSecurityHandler lists the method as AES. decrypt works on a whole byte array, reads the
 * IV from its first 16 bytes and strips block padding by hand. decryptStream reads the IV from the
 * stream, then wraps the rest in a CipherInputStream whose cipher removes the padding itself. Any
 * other method fails with IllegalStateException when a cipher is built.
 */
package com.jallavan.pdf;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptFilter {

	/**
	 * Held by reference and handed out as is by getKey. Changing the array changes every cipher
	 * built afterwards.
	 */
	private final byte[] key;
	private final String method;
	private final int keyLength;

	public CryptFilter(byte[] key, String method, int keyLength) {
		this.key = key;
		this.method = method;
		this.keyLength = keyLength;
	}
	
	public byte[] getKey() {
		return key;
	}
	
	public String getMethod() {
		return method;
	}
	
	int getKeyLength() {
		return this.keyLength;
	}
	
	/**
	 * For RC4 the iv argument is ignored and may be null. For AES only bytes 0 to 15 are used, so
	 * a longer array such as the whole encrypted buffer can be passed in. Checked crypto
	 * exceptions are rethrown unchecked.
	 */
	public Cipher createCipher(byte[] iv) {
		try {
			if (method.equals("/V2")) {
				Cipher ret = Cipher.getInstance("RC4");
				ret.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "RC4"));
				return ret;
			} else if (isAes()) {
				// With NoPadding, any padding bytes stay in the cipher's output (decrypt cuts them).
				Cipher ret = Cipher.getInstance("AES/CBC/NoPadding");
				ret.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv, 0, 16));
				return ret;
			} else throw new IllegalStateException("Unsupported crypt filter method encountered [" + method + "]");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (NoSuchPaddingException e) {
			throw new IllegalStateException(e);
		} catch (InvalidKeyException e) {
			throw new IllegalStateException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new IllegalStateException(e);
		}
	}
	
	private boolean isAes() {
		return StandardSecurityHandler.aesCryptMethods.contains(method);
	}
	
	/**
	 * The loop is needed because read may return fewer bytes than asked. If the stream ends first,
	 * the unread IV bytes stay zero. On return the stream is positioned just past the IV, at the
	 * ciphertext.
	 */
	public Cipher createCipher(InputStream data) throws IOException {
		if (isAes()) {
			byte[] iv = new byte[16];
			int n = 0;
			while (n < iv.length) {
				int r = data.read(iv, n, iv.length - n);
				if (r < 0) break;
				n += r;
			}
			return createCipher(iv);
		} else return createCipher((byte[])null);
	}
	
	public byte[] decrypt(byte[] data) {
		// for AES the first 16 bytes of the data are the IV
		Cipher c = createCipher(data);
		// Skips the 16 IV bytes so they are not decrypted as data. Data shorter than 16 bytes
		// fails while the IV is built. The padding of the last block (n bytes of value n) is cut.
		if (isAes()) {
			byte[] out = c.update(data, 16, data.length - 16);
			// The last byte is signed, so values above 127 turn negative and are rejected by the
			// check below. For example, a 32-byte output ending in 4 is cut to 28 bytes.
			int pad = out == null || out.length == 0 ? 0 : out[out.length - 1];
			return pad > 0 && pad <= 16 && pad <= out.length ? Arrays.copyOf(out, out.length - pad) : out;
		}
		else return c.update(data);
	}
	
	public InputStream decryptStream(InputStream data) throws IOException {
		Cipher c = createCipher(data);
		// The cipher built above is used only for its IV. It is replaced by a padded cipher, so
		// CipherInputStream drops the padding at end of stream.
		if (isAes()) c = createPaddedAesCipher(c.getIV());
		return new CipherInputStream(data, c);
	}
	
	private Cipher createPaddedAesCipher(byte[] iv) {
		try {
			Cipher ret = Cipher.getInstance("AES/CBC/PKCS5Padding");
			ret.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv, 0, 16));
			return ret;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Adds a revision number and a key size in bits to the base filter. The package-private
	 * constructor keeps construction inside the package.
	 */
	public static class Params extends CryptFilter {
		public final int revision;
		public final int keyBits;
		Params(byte[] key, String method, int keyLength,
				int revision, int keyBits){
			super(key, method, keyLength);
			this.revision = revision;
			this.keyBits = keyBits;
		}
		
	}
	
}
