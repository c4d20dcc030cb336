/*
 * RC4 stream cipher. setKey runs the key schedule over a 256-byte state, and each processByte call
 * advances i and j and XORs one keystream byte into its input, so the same call both encrypts and
 * decrypts.
 */
package com.jallavan.pdf;

import java.io.ByteArrayOutputStream;

public class Rc4Cipher {
	private byte[] state = new byte[256];
	private int i;
	private int j;

	/**
	 * A fresh cipher per call makes the output depend only on key and input, and its length equals
	 * the input's.
	 */
	static final byte[] crypt(byte[] key, byte[] input) {
		Rc4Cipher rc4 = new Rc4Cipher(key);
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream((int) (input.length * 1.5));

		for (byte inputByte : input) {
			bytesOut.write(rc4.processByte(inputByte));
		}

		return bytesOut.toByteArray();
	}

	private Rc4Cipher(byte[] key) {
		setKey(key);
	}

	public void setKey(byte[] key) {
		j = 0;
		i = 0;
		
		for (int i = 0; i < 256; i++) {
			state[i] = (byte) i;
		}

		int keyIndex = 0;
		int stateIndex = 0;
		int keyLen = key.length;
		int stateLen = 256;

		for (int i = 0; i < stateLen; i++) {
			// State bytes are signed, but masking with 0xff keeps the sum's low eight bits,
			// matching unsigned addition; an empty key throws on key[0].
			stateIndex = ((state[i] + (key[keyIndex] & 0xff)) + stateIndex) & 0xff;

			byte tmp = state[i];
			state[i] = state[stateIndex];
			state[stateIndex] = tmp;
			keyIndex = (keyIndex + 1) % keyLen;
		}
	}

	public byte processByte(byte input) {
		i = (i + 1) & 0xff;
		j = (state[i] + j) & 0xff;
		
		byte temp = state[i];
		state[i] = state[j];
		state[j] = temp;
		
		int xorIndex = (state[i] + state[j]) & 0xff;
		return (byte) ((input ^ state[xorIndex]) & 0xff);
	}
}
