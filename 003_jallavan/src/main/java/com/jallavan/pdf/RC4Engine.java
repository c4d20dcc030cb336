/*
 * Implements the RC4 stream cipher: reset builds a 256-byte permutation from a key, and cryptByte
 * steps two indices through it, XORing each input byte with the next keystream byte. XOR with the
 * same keystream undoes itself, so every helper both encrypts and decrypts. Each static helper
 * builds a fresh engine, so its output starts at keystream position zero. The stream wrappers and
 * instance keep one engine whose position advances with every byte processed.
 */
package com.jallavan.pdf;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RC4Engine {

	public static final InputStream newRC4InputStream(byte[] key, InputStream in) throws IOException {
		final RC4Engine engine = new RC4Engine(key);
		return new InputStream() {
			private int current;
			public int read() throws IOException {
				current = in.read();
				// End of input returns -1 without consuming keystream; other bytes are XORed and
				// masked to 0..255, as InputStream requires.
				return current == -1 ? -1 : engine.cryptByte((byte)current) & 0xFF;
			}
		};
	}
	
	public static final OutputStream newRC4OutputStream(byte[] key, OutputStream stream) throws IOException {
		final RC4Engine engine = new RC4Engine(key);
		return new FilterOutputStream(stream) {

			public void write(int value) throws IOException {
				out.write(engine.cryptByte((byte)value));			
			}
			
			public void write(byte[] buffer) throws IOException {
				write(buffer, 0, buffer.length);
			}
			
			public void write(byte[] buffer, int offset, int length) throws IOException {
				for (int i = offset, l = offset + length; i < l; i++) {
					out.write(engine.cryptByte(buffer[i]));
				}
			}			
		};
	}
	
	static final void cryptStringInto(byte[] key, String str, StringBuffer buf) {
		RC4Engine engine = new RC4Engine(key);
		for (int i = 0, l = str.length(); i < l; i++) {
			// Each char is cast to byte, so only its low 8 bits are used, and every output char
			// lies in 0..255.
			buf.append((char)(engine.cryptByte((byte)str.charAt(i)) & 0xFF));
		}
	}
	
 	public static final String cryptString(byte[] key, String str) {
		StringBuffer buf = new StringBuffer(str.length());
		cryptStringInto(key, str, buf);
		return buf.toString();
	}

 	static final byte[] cryptBytes(byte[] key, byte[] bytes) {
 		RC4Engine engine = new RC4Engine(key);
 		// The capacity is only an initial size; the result has exactly bytes.length bytes.
 		ByteArrayOutputStream out = new ByteArrayOutputStream((int)(bytes.length * 1.5));
 		for (int i = 0; i < bytes.length; i++) {
 			out.write(engine.cryptByte(bytes[i]));
		}
 		return out.toByteArray();
 	}
 	
 	/**
 	 * Works in place on this engine, so successive calls continue the same keystream.
 	 */
 	final void cryptRange(byte[] buffer, int start, int len) {
 		for (int i = start, e = start + len; i < e; i++) {
 			buffer[i] = cryptByte(buffer[i]);
		}
 	}
 	
 	public static final RC4Engine instance(byte[] key) {
 		return new RC4Engine(key);
 	}
 	
	private byte[] state;
	private int i, j;
	
	private RC4Engine(byte[] key) {
		state = new byte[256];
		reset(key);
	}
	
	public void reset(byte[] key) {
		// The key must be non-empty because key[0] is read first; t1 cycles through it, so a
		// 5-byte key is used 51 full times plus one byte over the 256 steps.
		int t1 = 0, t2 = 0, keyLen = key.length;
		i = j = 0;
		for(int i = 0; i < 256; i++) {
			state[i] = (byte)i;
		}
		for(int i = 0; i < 256; i++) {
			t2 = (key[t1] & 0xff) + state[i] + t2 & 0xff;
			byte tmp = state[i];
			state[i] = state[t2];
			state[t2] = tmp;
			t1 = (t1 + 1) % keyLen;
		}
	}
	
	public byte cryptByte(byte data) {
		i = i + 1 & 0xff;
		j = state[i] + j & 0xff;
		byte tmp = state[i];
		state[i] = state[j];
		state[j] = tmp;
		byte rv = state[state[i] + state[j] & 0xff];
		return (byte)((data ^ rv) & 0xff);
	}
}
