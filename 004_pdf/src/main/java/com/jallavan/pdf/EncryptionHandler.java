/*
 * Decrypts access to PDF files protected with the Standard security filter by checking a user
 * password and deriving the keys used to decrypt strings and streams. configure reads /Filter, /V
 * and /R from the encryption dictionary. For V1 and V2 it builds one filter through
 * computeFileKey. For V4 and V5 it replaces every /CF entry with a CryptFilter through
 * createCryptFilter, which calls computeFileKey or computeV5Key. The results, including the chosen
 * stream and string filters, accumulate in the shared EncryptionInfo. deriveObjectKey then turns a
 * filter key into per-object parameters.
 */
package com.jallavan.pdf;

import com.jallavan.util.MiscUtilities;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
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

/**
 * Each instance holds one EncryptionInfo that initialize fills. All the key derivation helpers are
 * static and write their findings into the EncryptionInfo passed to them.
 */
class EncryptionHandler {
	private static final Log log = LoggingRegistry.getLog(EncryptionHandler.class);

    /**
     * Serves two purposes: it is appended to short passwords, and it is the plaintext that is
     * RC4-encrypted or hashed when a derived key is checked against /U.
     */
    private static final byte[] PASSWORD_PADDING = new byte[] { 0x28, (byte) 0xbf, 0x4e, 0x5e, 0x4e, 0x75, (byte) 0x8a, 0x41, 0x64, 0x00, 0x4e, 0x56,
			(byte) 0xff, (byte) 0xfa, 0x01, 0x08, 0x2e, 0x2e, 0x00, (byte) 0xb6, (byte) 0xd0, 0x68, 0x3e, (byte) 0x80, 0x2f, 0x0c, (byte) 0xa9, (byte) 0xfe, 0x64, 0x53, 0x69, 0x7a };

    /**
     * These /CFM values are the ones createCryptFilter accepts. Any other method name makes it
     * throw Unsupported.
     */
    static final Set<String> LEGACY_AND_AES_METHODS = new HashSet<String>() {{ add("/V2"); add("/AESV2"); add("/AESV3"); }};
    /**
     * Membership in this set decides whether deriveObjectKey appends the four extra bytes to the
     * hash input.
     */
    static final Set<String> AES_METHODS = new HashSet<String>() {{ add("/AESV2"); add("/AESV3"); }};

	/**
	 * Filled during initialize. Callers read it through getEncryptionInfo afterwards.
	 */
	private final EncryptionInfo encryptionInfo = new EncryptionInfo();

	public EncryptionHandler(final String filename) {
		encryptionInfo.setPdfName(filename);
	}
	
	public EncryptionInfo getEncryptionInfo() {
		return encryptionInfo;
	}

	/**
	 * Always starts with encryptMetadata true. For revision 3 or 4, computeFileKey retries with
	 * false once if the first key fails the /U check.
	 */
	public final void initialize(final Map encDict, final byte[] userPassword, final DecryptionContext context) throws IOException {
		configure(encDict, userPassword, context, true);
	}
	
	/**
	 * Throws EncryptedPDFException when /Filter is missing or is not /Standard, when /V or /R is
	 * not a number, or when V is anything other than 1, 2, 4 or 5.
	 */
	private void configure(final Map encDict, final byte[] userPassword, final DecryptionContext context, final boolean encryptMetadata) throws IOException {
		Object filter = context.resolve(encDict.get("/Filter"));
		if (filter == null) throw new EncryptedPDFException("No security method defined, cannot decrypt document. (" + context.getName() + ")", EncryptedPDFException.ErrorType.Unsupported);
		if (!filter.equals("/Standard")) // only the Standard security filter is supported
			throw new EncryptedPDFException("Custom security method specified [" + filter + "], unsupported by PDFxStream (" + context.getName() + ")", EncryptedPDFException.ErrorType.Unsupported);
		encryptionInfo.setFilterName(String.valueOf(filter));
		encryptionInfo.setSubfilterName((String) context.resolve(encDict.get("/SubFilter")));
		Object version = context.resolve(encDict.get("/V"));
		// /R is only read once /V is known to be numeric. The revision must be stored before the
		// switch, because computeFileKey and computeV5Key branch on it.
		if (version instanceof Number) {
			encryptionInfo.setV(((Number) version).intValue());
			Object revision = context.resolve(encDict.get("/R"));
			if (revision instanceof Number)
				encryptionInfo.setRevision(((Number) revision).intValue());
			else
				throw new EncryptedPDFException("Could not determine revision number of encryption method (" + context.resolve(encDict.get("/R")) + ") (" + context.getName() + ")", EncryptedPDFException.ErrorType.Syntax);
			// V1 and V2 have a single file key for both strings and streams. V4 and V5 take their
			// keys from named crypt filters.
			switch (encryptionInfo.getV()) {
				case 1:
				case 2:
					byte[] fileKey = computeFileKey(encDict, userPassword, context, encryptMetadata, null, encryptionInfo);
					// The method is fixed to /V2, so deriveObjectKey never adds the AES bytes for
					// these versions.
					CryptFilter cryptFilter = new CryptFilter(fileKey, "/V2", ((Number) version).intValue());
					encryptionInfo.setStreamFilter(cryptFilter);
                    encryptionInfo.setStringFilter(cryptFilter);
                    break;
				case 4:
				case 5:
					loadCryptFilters(encDict, userPassword, context, encryptMetadata, encryptionInfo);
					break;
				default:
					// Throws every time, so no filter is set for versions 3, 6 and above.
					throwUnsupportedVersion(((Number) version).intValue(), context.getName());
			}
		}
		else throw new EncryptedPDFException("Could not determine encryption version number (" + context.resolve(encDict.get("/V")) + ")", EncryptedPDFException.ErrorType.Syntax);
	}

	/**
	 * Decrypts /UE with AES-CBC, using the 32-byte hash as the key, an all-zero IV and no padding.
	 * The length of /UE must therefore be a multiple of 16. Every JCE failure is logged and
	 * rethrown as an IOException.
	 */
	private static byte[] unwrapFileKey(final Map encDict, final byte[] keyDigest) throws IOException {
		byte[] result;
		try {
			final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyDigest, "AES"), new IvParameterSpec(new byte[16]));
			// /UE is taken straight from the dictionary, without going through the context's
			// resolve.
			result = cipher.doFinal(MiscUtilities.getStringBytes((String) encDict.get("/UE")));
		} catch (final IllegalBlockSizeException e) {
            log.error("Error handling AESv3", e);
			throw new IOException(e.getMessage());
		} catch (final BadPaddingException e) {
            log.error("Error handling AESv3", e);
			throw new IOException(e.getMessage());
		} catch (final InvalidKeyException e) {
            log.error("Error handling AESv3", e);
			throw new IOException(e.getMessage());
		} catch (final InvalidAlgorithmParameterException e) {
            log.error("Error handling AESv3", e);
			throw new IOException(e.getMessage());
		} catch (final NoSuchAlgorithmException e) {
            log.error("Error handling AESv3", e);
			throw new IOException(e.getMessage());
		} catch (final NoSuchPaddingException e) {
            log.error("Error handling AESv3", e);
			throw new IOException(e.getMessage());
		}
		return result;
	}

	/**
	 * Requires a /U value of at least 48 bytes. Bytes 0 to 31 hold the validation hash, bytes 32
	 * to 39 the validation salt, and bytes 40 to 47 the key salt. A null password is treated as
	 * empty.
	 */
	private static byte[] computeV5Key(final Map encDict, final byte[] userPassword, final Document doc, final boolean encryptMetadata, final Object length, final EncryptionInfo encryptionInfo) throws IOException {
		byte[] userPass = userPassword == null ? new byte[0] : userPassword;
		byte[] uEntry = getUEntryBytes((String) encDict.get("/U"), doc);
		byte userValidationHash[] = new byte[32];
		byte userValidationSalt[] = new byte[8];
		byte userKeySalt[] = new byte[8];
		switch (encryptionInfo.getRevision()) {
			case 5:
				final MessageDigest d = MiscUtilities.createSHA256Digester();
				// Only the first 127 password bytes are hashed. For example, a 200-byte password
				// contributes bytes 0 to 126.
				d.update(userPass, 0, Math.min(127, userPass.length));
				d.update(uEntry, 32, 8);
				byte[] userHash = d.digest();
				System.arraycopy(uEntry, 0, userValidationHash, 0, 32);
				if (!arraysEqual(userHash, userValidationHash))
					throwBadPassword(doc);
				// digest() has already reset d, so this second hash starts fresh over the password
				// and the key salt. Its result becomes the AES key that unwraps /UE.
				d.update(userPass, 0, Math.min(127, userPass.length));
				d.update(uEntry, 40, 8);
				return unwrapFileKey(encDict, d.digest());
			case 6:
				System.arraycopy(uEntry, 0, userValidationHash, 0, 32);
				System.arraycopy(uEntry, 32, userValidationSalt, 0, 8);
				// A null u makes computeHash append nothing after the salt, so the hash input is
				// just the password followed by the 8-byte salt.
				if (!arraysEqual(computeHash(doc, userPass, userValidationSalt, null), userValidationHash))
					throwBadPassword(doc);
				System.arraycopy(uEntry, 40, userKeySalt, 0, 8);
				return unwrapFileKey(encDict, computeHash(doc, userPass, userKeySalt, null));
			default:
				throw new IOException("Unexpected PDF encryption revision " + encryptionInfo.getRevision());
		}
	}

	/**
	 * Rejects a u shorter than 48 bytes and truncates a longer one to 48. Builds password, salt
	 * and u into one buffer, which is hashed by computeHashR6.
	 */
	private static byte[] computeHash(final Document doc, final byte[] userPass, final byte[] keySalt, final byte[] u) throws IOException {
		byte[] safeU;
		if (u == null)
			safeU = new byte[0];
		else if (u.length < 48)
			throw new IOException("Invalid /U entry length encountered (" + doc.getName() + ')');
		else if (u.length > 48) {
			safeU = new byte[48];
			System.arraycopy(u, 0, safeU, 0, 48);
		} else
			safeU = u;

		byte[] safePass;
		if (userPass.length <= 127)
			safePass = userPass;
		else {
			safePass = new byte[127];
			System.arraycopy(userPass, 0, safePass, 0, 127);
		}
		final byte[] keyMaterial = new byte[safePass.length + keySalt.length + safeU.length];
		System.arraycopy(safePass, 0, keyMaterial, 0, safePass.length);
		System.arraycopy(keySalt, 0, keyMaterial, safePass.length, keySalt.length);
		System.arraycopy(safeU, 0, keyMaterial, safePass.length + keySalt.length, safeU.length);
		// The truncated password goes in as the second argument, so it becomes the "salt" that
		// computeHashR6 repeats in every round.
		return computeHashR6(keyMaterial, safePass, safeU);
	}

	private static final String DIGEST_NAMES[] = { "SHA-256", "SHA-384", "SHA-512" };

	/**
	 * Starts from SHA-256 of keyMaterial. Each round AES-encrypts 64 copies of salt, k and the
	 * optional u, then rehashes the ciphertext with a digest chosen from it. The result is cut to
	 * 32 bytes.
	 */
	private static byte[] computeHashR6(final byte[] keyMaterial, final byte[] salt, final byte[] u) throws IOException {
		try {
			byte[] k = MiscUtilities.createSHA256Digester().digest(keyMaterial);
			byte[] e = null;
			// At least 64 rounds run, and e is only read once round reaches 64. After that the
			// loop continues while the last byte of e, read unsigned, exceeds round minus 32. For
			// example, if that byte is 40 at round 64, the loop stops once round reaches 72 or e's
			// last byte drops.
			for (int round = 0; round < 64 || (e[e.length - 1] & 0xff) > round - 32; round++) {
				final byte k1[];
				// Without a 48-byte u, each copy is salt plus k. For a 5-byte password and a
				// 32-byte k that gives 64 × 37 = 2368 bytes. Any length times 64 is a multiple of
				// 16, which NoPadding requires.
				if (u == null || u.length < 48)
					k1 = new byte[64 * (salt.length + k.length)];
				else
					k1 = new byte[64 * (salt.length + k.length + 48)];
				int offset = 0;
				for (int i = 0; i < 64; i++) {
					System.arraycopy(salt, 0, k1, offset, salt.length);
					offset += salt.length;
					System.arraycopy(k, 0, k1, offset, k.length);
					offset += k.length;
					if (u != null && u.length >= 48) {
						System.arraycopy(u, 0, k1, offset, 48);
						offset += 48;
					}
				}
				// k is 32, 48 or 64 bytes depending on the digest chosen last round. Its first 32
				// bytes always supply the AES-128 key and IV.
				byte key[] = new byte[16];
				byte iv[] = new byte[16];
				System.arraycopy(k, 0, key, 0, 16);
				System.arraycopy(k, 16, iv, 0, 16);

				final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
				e = cipher.doFinal(k1);

				// Reads the first 16 ciphertext bytes as an unsigned integer. The remainder mod 3
				// picks SHA-256, SHA-384 or SHA-512 from DIGEST_NAMES.
				byte shaSelectorInput[] = new byte[16];
				System.arraycopy(e, 0, shaSelectorInput, 0, 16);
				BigInteger i = new BigInteger(1, shaSelectorInput).mod(new BigInteger("3"));
				k = MessageDigest.getInstance(DIGEST_NAMES[i.intValue()]).digest(e);
			}
			// SHA-384 and SHA-512 results are cut down to 32 bytes.
			if (k.length > 32) {
				final byte[] toret = new byte[32];
				System.arraycopy(k, 0, toret, 0, 32);
				return toret;
			} else
				return k;
		} catch (GeneralSecurityException e) {
			throw new IOException("AES decryption setup failed: " + e.getMessage());
		}
	}

	/**
	 * Declared to return byte[] so that computeFileKey can end with "return
	 * throwBadPassword(...)". It always throws BadPassword and never actually returns.
	 */
	private static byte[] throwBadPassword(final Document doc) throws EncryptedPDFException {
		throw new EncryptedPDFException("Could not verify decryption key against /U entry (" + doc.getName() + ')', EncryptedPDFException.ErrorType.BadPassword);
	}

	/**
	 * Hashes the padded password, /O, the four permission bytes, the first file ID and, for
	 * revision 4 without metadata encryption, four 0xff bytes. It then sizes the key from /Length
	 * and checks the result against /U. It also records the bit length in encryptionInfo.
	 */
	private static byte[] computeFileKey(final Map encDict, final byte[] userPassword, final DecryptionContext context, final boolean encryptMetadata, Object length, final EncryptionInfo encryptionInfo) throws IOException {
		byte[] paddedUserPassword = padPassword(userPassword);
		// The context's digester is shared, so it is reset here. Later calls to digest() reset it
		// again between uses.
		final MessageDigest digest = context.getDigester();
		digest.reset();
		digest.update(paddedUserPassword);
		String oEntry = (String) context.resolve(encDict.get("/O"));
		if (oEntry != null)
			digest.update(MiscUtilities.getStringBytes(oEntry));
		else
			throw new EncryptedPDFException("No owner key, cannot generate decryption key (" + context.getName() + ')', EncryptedPDFException.ErrorType.Syntax);
		Object p = context.resolve(encDict.get("/P"));
		int permissions = 0;
		if (p instanceof Number)
			permissions = ((Number) p).intValue();
		else
			throw new EncryptedPDFException("Invalid permissions indicator found (" + p + "), cannot generate decryption key (" + context.getName() + ')', EncryptedPDFException.ErrorType.Syntax);
		// Permissions are fed least significant byte first. For example, P = -4 gives 0xFC, 0xFF,
		// 0xFF, 0xFF.
		digest.update((byte) permissions);
		digest.update((byte) (permissions >>> 8));
		digest.update((byte) (permissions >>> 16));
		digest.update((byte) (permissions >>> 24));
		String[] ids = context.getFileIDs();
		if (ids != null && ids.length != 0)
			digest.update(MiscUtilities.getStringBytes(ids[0]));
		else
			throw new EncryptedPDFException("PDF file ID not found, could not generate decryption key  (" + context.getName() + ')', EncryptedPDFException.ErrorType.Syntax);
        int revision = encryptionInfo.getRevision();
        if (revision == 4 && !encryptMetadata) {
            digest.update((byte) 0xff);
            digest.update((byte) 0xff);
            digest.update((byte) 0xff);
            digest.update((byte) 0xff);
        }
		byte[] fileKey = digest.digest();
		// An explicit length from a crypt filter takes precedence over the dictionary's /Length.
		if (length == null) length = context.resolve(encDict.get("/Length"));
		// Defaults to 40 bits, and any smaller value is raised to 40. For example, /Length 128
		// yields a 16-byte key.
		int keyLength = 40;
		if (length == null) ;
        else if (length instanceof Number)
			keyLength = Math.max(keyLength, ((Number) length).intValue());
        else
			throw new EncryptedPDFException("Invalid key length (" + length + "), cannot generate decryption key (" + context.getName() + ')', EncryptedPDFException.ErrorType.Syntax);
		if (keyLength % 8 != 0)
			throw new EncryptedPDFException("Could not determine key length to use, specified length not a multiple of 8 (" + keyLength + ')', EncryptedPDFException.ErrorType.Syntax);
		// The key cannot be longer than the digest output it is cut from.
		if (keyLength / 8 > fileKey.length)
			throw new EncryptedPDFException("Cannot generate decrypt key, specified key length (" + (keyLength / 8) + ") is greater than generated key digest length (" + fileKey.length + ") (" + context.getName() + ')',
					EncryptedPDFException.ErrorType.Syntax);
		encryptionInfo.setBitLength(keyLength);
		int keyLengthBytes = keyLength / 8;
		// Each of the 50 passes hashes only the first keyLengthBytes bytes of the previous result.
		if (revision == 3 || revision == 4) {
			// revisions 3 and 4 rehash the key 50 times
			for (int i = 0; i < 50; i++) {
				digest.update(fileKey, 0, keyLengthBytes);
				fileKey = digest.digest();
			}
		}
		// Revisions 3 and 4 keep keyLength/8 bytes and revision 2 keeps 5. Any other revision
		// keeps the full digest.
		if (revision == 3 || revision == 4) {
			byte[] iHash = new byte[keyLength / 8];
			System.arraycopy(fileKey, 0, iHash, 0, iHash.length);
			fileKey = iHash;
		} else if (revision == 2) {
			byte[] iHash = new byte[5];
			System.arraycopy(fileKey, 0, iHash, 0, 5);
			fileKey = iHash;
		}

		byte userValidationCheck[] = getUEntryBytes((String) context.resolve(encDict.get("/U")), context);
		// For revisions other than 3 and 4, the key is correct if RC4-encrypting the padding with
		// it reproduces the whole /U value.
		if (revision != 3 && revision != 4) {
			byte iCheck[] = Rc4Cipher.crypt(fileKey, PASSWORD_PADDING);
			if (arraysEqual(iCheck, userValidationCheck))
				return fileKey;
		} else {
			// compute the revision 3/4 /U value and compare its first 16 bytes
			digest.reset();
			digest.update(PASSWORD_PADDING, 0, 32);
			digest.update(MiscUtilities.getStringBytes(ids[0])); // ids can't be null here, checked above
			byte[] key = Rc4Cipher.crypt(fileKey, digest.digest());
			int iv = fileKey.length;
			// Nineteen further RC4 passes follow. Pass i uses the key with every byte XORed with
			// i, running from 1 to 19.
			for (int i = 1; i < 20; i++) {
				byte iA[] = fileKey.clone();
				for (int j = 0; j < iv; j++)
					iA[j] ^= i;
				key = Rc4Cipher.crypt(iA, key);
			}
			// Only the first 16 bytes of /U are compared. This assumes /U has at least 16 bytes.
			byte[] userValidationCheck16 = new byte[16];
			System.arraycopy(userValidationCheck, 0, userValidationCheck16, 0, 16);
			if (arraysEqual(key, userValidationCheck16))
				return fileKey;
			else if (encryptMetadata) {
                log.info("Regenerating rev. 3 decryption key; metadata appears to be unencrypted (" + context.getName() + ')');
                return computeFileKey(encDict, userPassword, context, false, length, encryptionInfo);
            }
		}
		// Reached when no check matched and no retry remains.
		return throwBadPassword(context);
	}

	/**
	 * Throws Syntax when /U is absent. Otherwise returns the raw bytes of the string.
	 */
	private static byte[] getUEntryBytes(final String uEntry, final Document doc) throws EncryptedPDFException {
		if (uEntry == null)
			throw new EncryptedPDFException("Cannot verify decryption key, no /U entry available (" + doc.getName() + ')', EncryptedPDFException.ErrorType.Syntax);
		else
			return MiscUtilities.getStringBytes(uEntry);
	}
	
	/**
	 * Returns with only a warning when /CF is not a map, which leaves both filters unset. Note
	 * that this method mutates /CF inside encDict.
	 */
	private static void loadCryptFilters(final Map encDict, final byte[] userPassword, final DecryptionContext context, final boolean encryptMetadata, final EncryptionInfo encryptionInfo) throws IOException {
		Object cF = encDict.get("/CF");
		if (!(cF instanceof Map)) {
            log.warn("Invalid crypt filters object [" + cF + "], cannot generate decryption keys; document may be unreadable (" + context.getName() + ')');
            return;
        }
		final Map cfMap = (Map) cF;
		// Iterating over a copy keeps the puts into cfMap from disturbing the iteration. Each
		// dictionary value is replaced by its CryptFilter, or by null when it is invalid.
		for (final Iterator it = new HashMap(cfMap).entrySet().iterator(); it.hasNext();) {
			final Map.Entry filterEntry = (Map.Entry) it.next();
			cfMap.put(filterEntry.getKey(), createCryptFilter(encDict, userPassword, context, encryptMetadata, filterEntry.getValue(), filterEntry.getKey(), encryptionInfo));
		}
        // The /StmF and /StrF names are looked up in the map after its values have been replaced.
        // A name with no entry yields a null filter.
        encryptionInfo.setStreamFilter((CryptFilter) cfMap.get(encDict.get("/StmF")));
        encryptionInfo.setStringFilter((CryptFilter) cfMap.get(encDict.get("/StrF")));
        encryptionInfo.setStmFName((String) encDict.get("/StmF"));
        encryptionInfo.setStrFName((String) encDict.get("/StrF"));
	}
	
	/**
	 * Returns null with a warning when the entry is missing or not a map, and throws Unsupported
	 * for a /CFM outside LEGACY_AND_AES_METHODS. Each filter derives its key independently from
	 * the same password.
	 */
	private static CryptFilter createCryptFilter(final Map encDict, final byte[] userPassword, final DecryptionContext context, final boolean encryptMetadata, final Object newFilter, final Object filterName, final EncryptionInfo encryptionInfo) throws IOException {
		if (newFilter == null) {
            log.warn("No crypt filter available for filter name [" + filterName + "], document may be unreadable (" + context.getName() + ')');
            return null;
        }
		else if (newFilter instanceof Map) {
			final Map filterMap = (Map) newFilter;
			// String.valueOf turns a missing /CFM into "null", which fails the membership test.
			final String filterMethod = String.valueOf(filterMap.get("/CFM"));
			if (LEGACY_AND_AES_METHODS.contains(filterMethod)) {
				Object ln = filterMap.get("/Length");
				// A filter /Length below 40, such as 16, is discarded, so computeFileKey falls
				// back to the dictionary /Length or to 40.
				if (ln instanceof Number && ((Number) ln).intValue() < 40) ln = null;
				// In the V5 branch the context is cast to Document, so it must be a Document at
				// runtime for V5 files.
				byte[] keyData;
				// V5 uses a different key generation algorithm
				if (encryptionInfo.getV() == 5)
					keyData = computeV5Key(encDict, userPassword, (Document) context, encryptMetadata, ln, encryptionInfo);
				else
					keyData = computeFileKey(encDict, userPassword, context, encryptMetadata, ln, encryptionInfo);
				return new CryptFilter(keyData, filterMethod, encryptionInfo.getV());
			} else
				throw new EncryptedPDFException("Unsupported crypt filter method encountered [" + filterMethod + "] (" + context.getName() + ')',
						EncryptedPDFException.ErrorType.Unsupported);
		} else {
            log.warn("Invalid crypt filter object [" + newFilter + "] for filter name [" + filterName + "], document may be unreadable (" + context.getName() + ')');
            return null;
        }
	}

	/**
	 * When the filter's key length is 5, the filter key is used as it stands. Otherwise the object
	 * key is a digest of the filter key, the low three bytes of the object number, the low two
	 * bytes of the generation and, for AES methods, four more bytes.
	 */
	public static CryptFilter.Params deriveObjectKey(final CryptFilter cryptFilter, final int objID, final int objGeneration, final DecryptionContext context) throws EncryptedPDFException {
		if (cryptFilter.getKeyLength() == 5)
			return new CryptFilter.Params(cryptFilter.getKey(), cryptFilter.getMethod(), cryptFilter.getKeyLength(), objID, objGeneration);
		else {
			byte[] filterKey = cryptFilter.getKey();
			int fl = filterKey.length;
			// Nine spare bytes cover the five object bytes plus the four AES bytes. Only the used
			// prefix is hashed.
			byte[] keyInput = new byte[fl + 9];
			System.arraycopy(filterKey, 0, keyInput, 0, fl);
			keyInput[fl] = (byte) objID;
			keyInput[fl + 1] = (byte) (objID >>> 8);
			keyInput[fl + 2] = (byte) (objID >>> 16);
			keyInput[fl + 3] = (byte) objGeneration;
			keyInput[fl + 4] = (byte) (objGeneration >>> 8);
			boolean useAES = AES_METHODS.contains(cryptFilter.getMethod());
			if (useAES) {
				keyInput[fl + 5] = 0x73; // s
				keyInput[fl + 6] = 0x41; // A
				keyInput[fl + 7] = 0x6c; // L
				keyInput[fl + 8] = 0x54; // T
			}
			final MessageDigest digest = context.getDigester();
			digest.reset();
			digest.update(keyInput, 0, fl + 5 + (useAES ? 4 : 0));
			byte keyDigest[] = digest.digest();
			// The key is the filter key length plus 5, capped at 16 bytes. For example, a 10-byte
			// key gives 15 bytes and a 16-byte key gives 16.
			int keyLen = Math.min(fl + 5, 16);
			if (keyDigest.length > keyLen) {
				final byte[] trimmedKeyDigest = new byte[keyLen];
				System.arraycopy(keyDigest, 0, trimmedKeyDigest, 0, keyLen);
				keyDigest = trimmedKeyDigest;
			}
			return new CryptFilter.Params(keyDigest, cryptFilter.getMethod(), cryptFilter.getKeyLength(), objID, objGeneration);
		}
	}

	/**
	 * Truncates passwords longer than 32 bytes. Shorter ones are filled up with padding bytes, so
	 * a 5-byte password gets the first 27 padding bytes.
	 */
	private static byte[] padPassword(byte[] userPassword) {
		int len = (userPassword == null ? 0 : userPassword.length);
		// A null or empty password returns the shared PASSWORD_PADDING array itself, not a copy,
		// so callers must not modify the result.
		if (len == 0)
			return PASSWORD_PADDING;
		byte[] padded = new byte[32];
		if (len >= 32)
			System.arraycopy(userPassword, 0, padded, 0, 32);
		else {
			System.arraycopy(userPassword, 0, padded, 0, len);
			System.arraycopy(PASSWORD_PADDING, 0, padded, len, 32 - len);
		}
		return padded;
	}

	/**
	 * Arrays of different lengths are always unequal. Otherwise the arrays are compared byte by
	 * byte.
	 */
	private static boolean arraysEqual(byte[] buf1, byte[] buf2) {
		if (buf1.length == buf2.length) {
			int len = buf1.length;
			for (int i = 0; i < len; i++) {
				if (buf1[i] != buf2[i]) return false;
			}
			return true;
		} else return false;
	}

	/**
	 * Declared void but always throws, which is why configure's switch needs no break after
	 * calling it.
	 */
	private static void throwUnsupportedVersion(final int encryptionVersion, final String filename) throws EncryptedPDFException {
		throw new EncryptedPDFException("Version " + encryptionVersion + " encryption in force, not supported by PDFxStream [unpublished proprietary Adobe algorithm] (" + filename + ')', EncryptedPDFException.ErrorType.Unsupported);
	}
}
