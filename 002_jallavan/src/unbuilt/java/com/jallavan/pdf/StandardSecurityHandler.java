/*
 * Sets up decryption keys for PDFs that use the /Standard security handler, and derives per-object
 * keys from them. initDecryption checks /Filter and records the filter, subfilter and /V in the
 * shared EncryptionInfo. For /V 1 or 2 it derives one MD5/RC4 key used as both the primary and the
 * secondary CryptFilter. For /V 4 or 5 it replaces each /CF entry with a CryptFilter, then picks
 * the ones named by /StmF (secondary) and /StrF (primary). Keys for /V 5 come from SHA-256 plus an
 * AES-CBC decrypt of /UE; the others come from deriveLegacyKey, which checks the result against
 * /U. deriveObjectKey later mixes the object and generation numbers into a filter's key.
 */
package com.jallavan.pdf;

import com.jallavan.util.MiscUtilities;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class StandardSecurityHandler {
	
	private static final Log log = LoggingRegistry.getLog(StandardSecurityHandler.class);
	private static final boolean debugEnabled = log.isDebugEnabled();
	
	/* Padding bytes used to extend passwords to 32 bytes during key derivation */	
	private static final byte[] passwordPad = new byte[] { (byte) 40, (byte) 191, 
		(byte) 78, (byte) 94, (byte) 78,  (byte) 117,  (byte) 138,  (byte) 65,  (byte) 100,  (byte) 0,  (byte) 78,  (byte) 86,  (byte) 255,  (byte) 250,  (byte) 1,  (byte) 8,
		(byte) 46,  (byte) 46,  (byte) 0,  (byte) 182,  (byte) 208,  (byte) 104,  (byte) 62,  (byte) 128,  (byte) 47,  (byte) 12,  (byte) 169,  (byte) 254,  (byte) 100,  (byte) 83,  (byte) 105,  (byte) 122 };

	/**
	 * The /CFM values createCryptFilter accepts; any other value throws an Unsupported error.
	 */
	static final Set supportedCryptMethods = new HashSet() {{ add("/V2"); add("/AESV2"); add("/AESV3"); }};
	
	/**
	 * Methods for which deriveObjectKey appends four extra bytes before hashing.
	 */
	static final Set aesCryptMethods = new HashSet() {{ add("/AESV2"); add("/AESV3"); }};

	/**
	 * Filled by initEncryption and handed to callers through getEncryptionInfo.
	 */
	private final EncryptionInfo info;
	
	public StandardSecurityHandler(String docName) {
		info = new EncryptionInfo();
		info.setPdfName(docName);
	}
	
	public EncryptionInfo getEncryptionInfo() {
		return info;
	}

	/**
	 * Always starts with encryptedMeta true; deriveLegacyKey may retry with false.
	 */
	public final void initDecryption(PdfObject enc, byte[] id, DocumentSource doc)
			throws IOException {
		initEncryption(enc, id, doc, true);
	}
	
	private final void initEncryption(PdfObject enc, byte[] id, 
			DocumentSource doc, boolean encryptedMeta) throws IOException {
		
		Object filter = doc.getObject(enc.getAttribute("/Filter"));
		if (filter == null) {
			throw new EncryptedPDFException("No security method defined, cannot "
					+ "decrypt document. (" + doc.getName() + ")", 
					EncryptedPDFException.ErrorType.Unsupported);
		} else if (!filter.equals("/Standard")) {
			throw new EncryptedPDFException("Custom security method specified ["
					+ filter + "], unsupported by PDFxStream (" + doc.getName() 
					+ ')', EncryptedPDFException.ErrorType.Unsupported);
		} 
		
		info.setFilterName(String.valueOf(filter));
		Object subfilter = doc.getObject(enc.getAttribute("/SubFilter"));
		info.setSubfilterName(subfilter == null ? null : String.valueOf(subfilter));
		
		Object ver = doc.getObject(enc.getAttribute("/V"));
		// instanceof already rejects null, so any non-numeric or missing /V gives a Syntax error.
		if (ver == null || !(ver instanceof Number)) {
			throw new EncryptedPDFException("Could not determine encryption version "
					+ "number (" + doc.getObject(enc.getAttribute("/V")) + ")", 
					EncryptedPDFException.ErrorType.Syntax);
		}
		info.setVersion(((Number) ver).intValue());
		
		// Version 3 and any other value fall to the default branch, which always throws.
		switch (info.getV()) {
		case 1:
		case 2:
			{
				byte[] key = deriveLegacyKey(enc, id, doc, encryptedMeta, null, info);

				// The same CryptFilter instance serves as both primary and secondary key.
				CryptFilter std = new CryptFilter(key, "/V2", ((Number) ver).intValue());
				info.setSecondaryKey(std);
				info.setPrimaryKey(std);
				return;
			} case 4:
		case 5:
			applyCryptFilters(enc, id, doc, encryptedMeta, info);
			return;
		default:
			unsupportedVersion(((Number) ver).intValue(), doc.getName());
		}
	}
	
	/**
	 * The id is hashed with bytes 32–39 of /U, and the digest must equal the first 32 bytes of /U,
	 * or BadPassword is thrown. A second hash over the id and bytes 40–47 then becomes a 256-bit
	 * AES key, which decrypts /UE with a zero IV to give the file key. A null id is treated as
	 * empty, and only its first 127 bytes are used. /U shorter than 48 bytes makes arraycopy or
	 * update throw.
	 */
	private static final byte[] deriveAesV3Key(PdfObject enc, byte[] id, Document doc, 
			boolean encryptedMeta, Object len, EncryptionInfo info) throws IOException {
		if (id == null) {
			id = new byte[0];
		}
		
		// /U is read straight from the dictionary, without doc.getObject, so it must already be a
		// String.
		byte[] keyMaterial = getUserKeyBytes((String) enc.getAttribute("/U"), doc);
			
		MessageDigest md2 = MiscUtilities.createSHA256Digester();
		
		md2.update(id, 0, Math.min(127, id.length));
		md2.update(keyMaterial, 32, 8);
		byte[] inter = md2.digest();
		
		// compare against the /U entry
		byte[] keyCompare = new byte[32];
		System.arraycopy(keyMaterial, 0, keyCompare, 0, 32);

		if (!arraysEqual(inter, keyCompare)) {
			failUserKeyCheck(doc);
		}
				
		// retrieve the file key
		md2.update(id, 0, Math.min(127, id.length));
		md2.update(keyMaterial, 40, 8);
		// digest() reset md2, so this hash covers only the password and bytes 40–47 of /U.
		inter = md2.digest();
		
		try {
			// With NoPadding, /UE must be a multiple of 16 bytes; otherwise
			// IllegalBlockSizeException is rethrown as IOException.
			Cipher crpt = Cipher.getInstance("AES/CBC/NoPadding");
			crpt.init(Cipher.DECRYPT_MODE, 
					new SecretKeySpec(inter, "AES"),
					new IvParameterSpec(new byte[16]));
			keyMaterial = MiscUtilities.getStringBytes((String) enc.getAttribute("/UE"));
			byte[] key = crpt.doFinal(keyMaterial);
			return key;
		} catch (IllegalBlockSizeException e) {
			log.error("Error handling AESv3", e);
			throw new IOException(e.getMessage());
		} catch (BadPaddingException e) {
			log.error("Error handling AESv3", e);
			throw new IOException(e.getMessage());
		} catch (InvalidKeyException e) {
			log.error("Error handling AESv3", e);
			throw new IOException(e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			log.error("Error handling AESv3", e);
			throw new IOException(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			log.error("Error handling AESv3", e);
			throw new IOException(e.getMessage());
		} catch (NoSuchPaddingException e) {
			log.error("Error handling AESv3", e);
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Never returns; the byte[] return type lets callers write return failUserKeyCheck(doc).
	 */
	private static byte[] failUserKeyCheck(Document doc) throws EncryptedPDFException {
		throw new EncryptedPDFException("Could not verify decryption key against"
				+ " /U entry (" + doc.getName() + ')', EncryptedPDFException.ErrorType.BadPassword);
	}
	
	/**
	 * The MD5 digest covers the padded input, /O, /P as four little-endian bytes, the first file
	 * ID and, for revision 4 with plaintext metadata, four 0xFF bytes. The digest is cut to the
	 * key length, checked against /U, and returned as the file key.
	 */
	private static final byte[] deriveLegacyKey(PdfObject enc, 
			byte[] id, DocumentSource doc, boolean encryptedMeta, 
			Object len, EncryptionInfo info) throws IOException {
		byte lastIntrm[];
		
		byte[] keyMaterial = padPassword(id);
		// The digest is taken from the document and reset first, so leftover state from earlier
		// use does not leak in.
		MessageDigest md = doc.getMd5Digest();
		md.reset();
		md.update(keyMaterial);
		String ownerKey = (String) doc.getObject(enc.getAttribute("/O"));
		if (ownerKey == null) {
			throw new EncryptedPDFException("No owner key, cannot generate "
					+ "decryption key (" + doc.getName() 
					+ ')', EncryptedPDFException.ErrorType.Syntax);			
		} else {
			md.update(MiscUtilities.getStringBytes(ownerKey));
		}
		
		Object o = doc.getObject(enc.getAttribute("/P"));
		if (o == null || !(o instanceof Number)) {
			throw new EncryptedPDFException("Invalid permissions indicator found (" +
					o + "), cannot generate decryption key (" + doc.getName() 
					+ ')', EncryptedPDFException.ErrorType.Syntax);
		}
		int permissions = ((Number) o).intValue();
		// Low byte first; for example, /P of -3904 (0xFFFFF0C0) feeds C0 F0 FF FF.
		md.update((byte) (permissions));
		md.update((byte) (permissions >>> 8));
		md.update((byte) (permissions >>> 16));
		md.update((byte) (permissions >>> 24));
		
		String[] ids = doc.getFileIds();
		if (ids == null || ids.length == 0) {
			throw new EncryptedPDFException("PDF file ID not found," +
					" could not generate decryption key  (" + doc.getName() 
					+ ')', EncryptedPDFException.ErrorType.Syntax);
		}
		md.update(MiscUtilities.getStringBytes(ids[0]));

		o = doc.getObject(enc.getAttribute("/R"));
		if (o == null || !(o instanceof Number)) {
			throw new EncryptedPDFException("Could not determine revision number of"
					+ " encryption method (" + doc.getObject(enc.getAttribute("/R")) + ")" 
					+ " (" + doc.getName() + ')', EncryptedPDFException.ErrorType.Syntax);
		}
		int revision = ((Number) o).intValue();

		if (revision == 4 && !encryptedMeta) {
			// metadata not encrypted: append 0xFFFFFFFF
			int v = -1;
			md.update((byte) v);
			md.update((byte) v);
			md.update((byte) v);
			md.update((byte) v);
		}
		
		lastIntrm = md.digest();

		// A length passed in from a crypt filter overrides the dictionary's /Length.
		if (len == null) {
			len = doc.getObject(enc.getAttribute("/Length"));
		}
		int keySizeBits;
		if (len == null) {
			keySizeBits = 40;
		} else if (!(len instanceof Number)) {
			throw new EncryptedPDFException("Invalid key length (" + len + "), " +
					"cannot generate decryption key (" + doc.getName() 
					+ ')', EncryptedPDFException.ErrorType.Syntax);
		} else {
			// Values below 40 are raised to 40. For example, 128 gives a 16-byte key, while 44
			// passes here and then fails the multiple-of-8 check.
			keySizeBits = Math.max(40, ((Number) len).intValue());
		}
		if (keySizeBits % 8 != 0) {
			throw new EncryptedPDFException("Could not determine key length to use," +
					" specified length not a multiple of 8 (" + keySizeBits 
					+ ')', EncryptedPDFException.ErrorType.Syntax);			
		}
		// An MD5 digest is 16 bytes, so any length over 128 bits is rejected.
		if (keySizeBits / 8 > lastIntrm.length) {
			throw new EncryptedPDFException("Cannot generate decrypt key, specified key"
					+ " length (" + (keySizeBits / 8) + ") is greater than generated key" +
					" digest length (" + lastIntrm.length + ")" + "" + " " 
					+ "(" + doc.getName() + ')', EncryptedPDFException.ErrorType.Syntax);
		}

		info.setBitLength(keySizeBits);
		int keyByteLen = keySizeBits / 8;
		
		if (revision == 3 || revision == 4) {
			// for revisions 3 and 4, rehash the digest 50 more times
			for (int i = 0; i < 50; i++) {
				// Each of the 50 rounds hashes only the first keyByteLen bytes of the previous
				// digest.
				md.update(lastIntrm, 0, keyByteLen);
				lastIntrm = md.digest();
			}
		}
 		// gather the key bytes from lastIntrm
		if (revision == 3 || revision == 4) {
			keyMaterial = new byte[keySizeBits / 8];
			System.arraycopy(lastIntrm, 0, keyMaterial, 0, keyMaterial.length);
		} else if (revision == 2) {
			// Revision 2 always takes 5 bytes, whatever length was given.
			keyMaterial = new byte[5]; 
			System.arraycopy(lastIntrm, 0, keyMaterial, 0, 5);
		} else {
			// Any other revision keeps the whole 16-byte digest.
			keyMaterial = lastIntrm;
		}
		
		byte[] U = getUserKeyBytes((String) doc.getObject(enc.getAttribute("/U")), doc);
		
		byte[] key;
		// For revisions 3 and 4, the MD5 of the pad and the first ID is RC4-encrypted with the
		// key, then encrypted 19 more times. Each of those passes uses the key XORed with the pass
		// number 1 to 19, and the 16-byte result must match the start of /U.
		if (revision == 3 || revision == 4) {
			md.reset();
			md.update(passwordPad, 0, 32);
			md.update(MiscUtilities.getStringBytes(ids[0]));

			key = Rc4Cipher.crypt(keyMaterial, md.digest());

			for (byte i = 1; i < 20; i++) {
				byte[] key2 = (byte[]) keyMaterial.clone();
				for (int r = 0; r < key2.length; r++) {
					key2[r] = (byte) (key2[r] ^ i);
				}
				key = Rc4Cipher.crypt(key2, key);
			}
			// compare against the first 16 bytes of /U
			byte[] UExtract = new byte[16];
			System.arraycopy(U, 0, UExtract, 0, 16);
			if (arraysEqual(key, UExtract)) {
				return keyMaterial; 
			} else if (encryptedMeta) {
				log.info("Regenerating rev. 3 decryption key; metadata appears" +
						" to be unencrypted (" + doc.getName() + ')');
				return deriveLegacyKey(enc, id, doc, false, len, info);
			}
		} else {
			// compare the encrypted padding against /U
			key = Rc4Cipher.crypt(keyMaterial, passwordPad); 
			// arraysEqual checks lengths, so here /U must be exactly as long as the 32-byte
			// encrypted pad.
			if (arraysEqual(key, U)) {
				return keyMaterial;
			}
		}
		return failUserKeyCheck(doc);
	}
	
	/**
	 * A null /U throws a Syntax error instead of failing later inside the key checks.
	 */
	private static byte[] getUserKeyBytes(String U, Document doc) throws EncryptedPDFException {
		if (U == null) {
			throw new EncryptedPDFException("Cannot verify decryption key," +
					" no /U entry available (" + doc.getName() + ')', 
					EncryptedPDFException.ErrorType.Syntax);			
		}
		return MiscUtilities.getStringBytes(U);
	}
	
	@SuppressWarnings("unchecked")
	private static final void applyCryptFilters(PdfObject enc, byte[] id, DocumentSource doc, 
			boolean encryptedMeta, EncryptionInfo info) throws IOException {
		// A missing or non-map /CF only warns, so neither key is set and both stay at whatever
		// EncryptionInfo holds.
		Object o = enc.getAttribute("/CF");
		if (o == null || !(o instanceof Map)) {	
			log.warn("Invalid crypt filters object [" + o + "], cannot generate" +
					" decryption keys; document may be unreadable" +
					" (" + doc.getName() + ')');
			return;
		}
		Map filters = (Map) o;
		Map.Entry cur;
		// Iterates over a copy because the loop replaces each dictionary in the document's own map
		// with a CryptFilter, or with null.
		for (Iterator i = new HashMap(filters).entrySet().iterator(); i.hasNext();) {					
			cur = (Map.Entry) i.next();
			filters.put(cur.getKey(), 
					createCryptFilter(enc, id, doc, encryptedMeta, cur.getValue(), 
							cur.getKey(), info));
		}
				
		// A name that is absent from /CF, or whose filter could not be built, yields a null key
		// here.
		info.setSecondaryKey((CryptFilter) filters.get(enc.getAttribute("/StmF")));
		info.setPrimaryKey((CryptFilter) filters.get(enc.getAttribute("/StrF")));
	}

	private static final CryptFilter createCryptFilter(PdfObject enc, byte[] id, 
			DocumentSource doc, boolean encryptedMeta, Object filter, 
			Object filterName, EncryptionInfo info) throws IOException {
		
		if (filter == null) {
			log.warn("No crypt filter available for filter name [" + filterName + "]," +
					" document may be unreadable (" + doc.getName() + ')');
			return null;
		} else if (!(filter instanceof Map)) {
			log.warn("Invalid crypt filter object [" + filter + "] for" +
					" filter name [" + filterName + "], document may be" +
					" unreadable (" + doc.getName() + ')');
			return null;
		}
		Map filt = (Map) filter;
		// String.valueOf turns a missing /CFM into "null", which is not supported and so throws.
		String subMeth = String.valueOf(filt.get("/CFM"));
		if (supportedCryptMethods.contains(subMeth)) {

			Object len = filt.get("/Length");
			if (len != null && len instanceof Number) {
				int val = ((Number) len).intValue();
				// Lengths below 40 are dropped so deriveLegacyKey falls back to /Length. A
				// non-numeric value is passed on and makes deriveLegacyKey throw.
				if (val < 40) {
					len = null;
				}
			}
			byte[] key;	
			if (info.getV() == 5) {
				key = deriveAesV3Key(enc, id, (Document) doc, encryptedMeta, len, info);
			} else {
				key = deriveLegacyKey(enc, id, doc, encryptedMeta, len, info);
			}
			return new CryptFilter(key, subMeth, info.getV());

		} else {
			throw new EncryptedPDFException("Unsupported crypt filter method" +
					" encountered [" + subMeth + "] (" + doc.getName() + ')', 
					EncryptedPDFException.ErrorType.Unsupported);
		}
	}

	/**
	 * Builds key bytes, the low 3 bytes of objNum and the low 2 of genNum, little-endian, plus
	 * four fixed bytes for AES methods. It hashes them with MD5 and keeps min(keyLen + 5, 16)
	 * bytes. For example, objNum 300 adds 2C 01 00; a 5-byte key gives a 10-byte object key, and a
	 * 16-byte key gives 16.
	 */
	public static final CryptFilter.Params deriveObjectKey(CryptFilter filter, int objNum, int genNum, DocumentSource doc) 
			throws EncryptedPDFException {
		// Version 5 (the third CryptFilter argument) uses the file key unchanged for every object.
		if (filter.getKeyLength() == 5) {
			return new CryptFilter.Params(filter.getKey(), filter.getMethod(), filter.getKeyLength(), objNum, genNum);
		}
		byte[] key = filter.getKey();
		int keyLen = key.length;
		int keyNum = keyLen + 9;
		byte[] keyNeed = new byte[keyNum];
		System.arraycopy(key, 0, keyNeed, 0, keyLen);
		keyNeed[keyLen] = (byte) objNum; keyNeed[keyLen+1] = (byte) (objNum >>> 8); keyNeed[keyLen+2] = (byte) (objNum >>> 16);
		keyNeed[keyLen+3] = (byte) genNum; keyNeed[keyLen+4] = (byte) (genNum >>> 8); 
		boolean aes = aesCryptMethods.contains(filter.getMethod());
		if (aes) {
			keyNeed[keyLen+5] = (byte) 115; keyNeed[keyLen+6] = (byte) 65;
			keyNeed[keyLen+7] = (byte) 108; keyNeed[keyLen+8] = (byte) 84;
		}
		MessageDigest md = doc.getMd5Digest();
		md.reset();
		// For non-AES methods, the four trailing slots stay zero and are left out of the hash.
		md.update(keyNeed, 0, keyLen + 5 + (aes? 4 : 0));
		keyNeed = md.digest();
		int actualKeyLen = Math.min(keyLen + 5, 16);
		if (keyNeed.length > actualKeyLen) {
			byte[] keyRevise = new byte[actualKeyLen];
			System.arraycopy(keyNeed, 0, keyRevise, 0, actualKeyLen);
			keyNeed = keyRevise;
		}
		return new CryptFilter.Params(keyNeed, filter.getMethod(), filter.getKeyLength(), objNum, genNum);
	}	
	
	/**
	 * Null or empty input returns the shared passwordPad array itself, not a copy. Longer input is
	 * cut to 32 bytes, and shorter input is filled from the start of the pad; for example, 5 bytes
	 * plus 27 pad bytes.
	 */
	private static final byte[] padPassword(byte[] orig) {
		int len = orig == null ? 0 : orig.length;
		if (len == 0) {
			return passwordPad;
		}
		byte[] padded = new byte[32];
		if (len >= 32) {
			System.arraycopy(orig, 0, padded, 0, 32);
		} else {
			System.arraycopy(orig, 0, padded, 0, len);
			System.arraycopy(passwordPad, 0, padded, len, 32 - len);
		}
		return padded;
	}

	/**
	 * Arrays of different lengths are never equal; a null argument throws NullPointerException.
	 */
	private static final boolean arraysEqual(byte[] b1, byte[] b2) {
		if (b1.length != b2.length) {
			return false;
		}
		for (int i = 0, len = b1.length; i < len; i++) {
			if (b1[i] != b2[i]) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Always throws; the return type lets it stand where a value is expected.
	 */
	private static CryptFilter unsupportedVersion(int ver, String docName) 
			throws EncryptedPDFException {
		throw new EncryptedPDFException("Version " + ver + " encryption in" +
				" force, not supported by PDFxStream [unpublished proprietary" +
				" Adobe algorithm] (" + docName + ')', 
				EncryptedPDFException.ErrorType.Unsupported);			
	}

}
