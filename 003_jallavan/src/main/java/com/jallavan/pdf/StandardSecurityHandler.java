/*
 * Derives the RC4 decryption keys for a PDF protected by the /Standard security filter from its
 * /Encrypt dictionary and a user password, and records what it learns in an EncryptionInfo.
 * initialize calls deriveDecryptionKeys, which checks /Filter and /V. For V 1 or 2 it builds one
 * document key with generateKey; for V 4 it looks up the /StmF and /StrF crypt filters and calls
 * generateKey once per filter. generateKey hashes the padded password, /O, /P, the first file ID
 * and sometimes four 0xFF bytes, then verifies the result against /U. deriveObjectKeys later turns
 * that KeySet into per-object keys, and all hashing uses the PDFTextStream's MD5 digest, reset at
 * the start of each computation.
 */
package com.jallavan.pdf;

import com.jallavan.util.MiscUtilities;
import com.jallavan.util.logging.Log;
import com.jallavan.util.logging.LoggingRegistry;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Decryption keyset handler for PDFs encrypted with the Standard PDF security method.
 */
class StandardSecurityHandler {
    
    private static final Log log = LoggingRegistry.getLog(StandardSecurityHandler.class);
    private static final boolean debugEnabled = log.isDebugEnabled();
    
    static final Set aesCryptMethods = new HashSet(Arrays.asList(new String[] { "/AESV2", "/AESV3" }));
    
    /**
     * Fixed 32-byte pad: padPassword fills short passwords from its leading bytes, and the /U
     * check hashes it (revisions 3 and 4) or RC4-encrypts it (other revisions).
     */
    private static final byte[] padding = new byte[] {
        (byte)0x28, (byte)0xBF, (byte)0x4E, (byte)0x5E, (byte)0x4E, (byte)0x75,
        (byte)0x8A, (byte)0x41, (byte)0x64, (byte)0x00, (byte)0x4E, (byte)0x56, (byte)0xFF, (byte)0xFA, (byte)0x01, (byte)0x08,
        (byte)0x2E, (byte)0x2E, (byte)0x00, (byte)0xB6, (byte)0xD0, (byte)0x68, (byte)0x3E, (byte)0x80,
        (byte)0x2F, (byte)0x0C, (byte)0xA9, (byte)0xFE, (byte)0x64, (byte)0x53, (byte)0x69, (byte)0x7A
    };
    
    /**
     * Filled in step by step as deriveDecryptionKeys runs; values set before an exception is
     * thrown stay set, so a failed initialize can leave this partly populated.
     */
    private final EncryptionInfo encryptionInfo = new EncryptionInfo();
    
    /**
     * Construct a new StandardSecurityHandler.
     * @param pdfName The name of the PDF file on which decryption will be performed.
     */
    public StandardSecurityHandler(final String pdfName) {
        encryptionInfo.setPdfName(pdfName);
    }
    
    /**
     * Returns metadata about the encryption scheme employed by the PDF identified during construction.
     * @return The EncryptionInfo for the PDF identified during construction.
     */
    public EncryptionInfo getEncryptionInfo() {
        // Returns the same instance every time, so a later initialize changes what earlier callers
        // hold.
        return encryptionInfo;
    }
    
    /**
     * Initialize decryption for the current PDF.  {@link #getEncryptionInfo()} will be populated with metadata
     * about the encryption scheme employed.
     * 
     * @param infoDict The PDF's trailer /Encrypt dictionary
     * @param userPassword The user password entered
     * @param s The current PDF
     * @throws IOException If an error occurs parsing the /Encrypt dictionary, or while generating or verifying
     * the decryption key
     */
    public final void initialize(final PDFObj infoDict, final byte[] userPassword, final PDFTextStream s)
        throws IOException {
        // Passing true lets a failed revision 3/4 check retry once with the four 0xFF bytes added
        // for unencrypted metadata.
        deriveDecryptionKeys(infoDict, userPassword, s, true);
    }
    
    /**
     * /Filter is compared with the string "/Standard", so resolved names are Strings. V 1 and 2
     * share one key for streams and strings, V 4 derives keys per crypt filter, and V 3 or any
     * other value ends in an unsupported-version exception.
     */
    private final void deriveDecryptionKeys(final PDFObj infoDict, final byte[] password,
        final PDFTextStream s, final boolean allowRegenerate) throws IOException {
        final Object filter = s.resolveObject(infoDict.getDictEntry("/Filter"));
        if (filter == null) {
            throw new EncryptedPDFException("No security method defined, cannot decrypt document. ("+s.getName()+')', EncryptedPDFException.ERROR_UNSUPPORTED);
        } else if (filter.equals("/Standard")) {
            encryptionInfo.setFilterName(String.valueOf(filter));
            final Object subfilter = s.resolveObject(infoDict.getDictEntry("/SubFilter"));
            encryptionInfo.setSubfilterName(subfilter == null ? null : String.valueOf(subfilter));
            final Object v = s.resolveObject(infoDict.getDictEntry("/V"));
            // A missing or non-numeric /V is reported as a syntax error rather than as
            // unsupported.
            if (v == null || v instanceof Number == false) {
                throw new EncryptedPDFException("Could not determine encryption version number ("+s.resolveObject(infoDict.getDictEntry("/V"))+')', EncryptedPDFException.ERROR_SYNTAX);
            }
            
            encryptionInfo.setV(((Number)v).intValue());
            switch (encryptionInfo.getV()) {
                case 1:
                case 2: {
                    final byte[] key = generateKey(infoDict, password, s, allowRegenerate, null);
                    // The same array is used as both the stream and the string key.
                    encryptionInfo.setKeySet(new KeySet(key, key, ((Number)v).intValue()));
                    break;
                }
                
                case 4: {
                    encryptionInfo.setKeySet(buildCryptFilterKeys(infoDict, password, s, allowRegenerate));
                    break;
                }
                
                default: {
                    // throwUnsupportedVersion always throws, so the break is never reached.
                    throwUnsupportedVersion(((Number)v).intValue(), s.getName());
                    break;
                }
            }
        } else {
            throw new EncryptedPDFException("Custom security method specified ["+filter+"], unsupported by PDFTextStream ("+s.getName()+')', EncryptedPDFException.ERROR_UNSUPPORTED);
        }
    }
    
    /**
     * l is an optional key length in bits from a crypt filter; when it is null, /Length from the
     * dictionary is used. The verified key is 5 bytes for revision 2, length/8 bytes for revisions
     * 3 and 4, and the full 16-byte MD5 digest for any other revision.
     */
    private final byte[] generateKey(final PDFObj infoDict, byte[] password, final PDFTextStream s, boolean allowRegenerate, final Object l) throws IOException {
        password = padPassword(password);
        final MessageDigest digest = s.getMd5Digest();
        digest.reset();
        digest.update(password);
        
        // /O must resolve to a String whose chars each carry one byte, which toBytes turns back
        // into raw bytes.
        final String o = (String)s.resolveObject(infoDict.getDictEntry("/O"));
        if (o == null) {
            throw new EncryptedPDFException("No owner key, cannot generate decryption key ("+s.getName()+')', EncryptedPDFException.ERROR_SYNTAX);
        }
        digest.update(toBytes(o));
        
        final Object pObj = s.resolveObject(infoDict.getDictEntry("/P"));
        if (pObj == null || pObj instanceof Number == false) {
            throw new EncryptedPDFException("Invalid permissions indicator found ("+pObj+"), cannot generate decryption key ("+s.getName()+')', EncryptedPDFException.ERROR_SYNTAX);
        }
        
        // /P goes in as four bytes, low-order first; e.g. P = -4 (0xFFFFFFFC) adds FC FF FF FF.
        final int p = ((Number)pObj).intValue();
        digest.update((byte)p);
        digest.update((byte)(p >>> 8));
        digest.update((byte)(p >>> 16));
        digest.update((byte)(p >>> 24));
        
        // Only the first file ID string takes part in the key.
        final String[] ids = s.getIds();
        if (ids == null || ids.length == 0) {
            throw new EncryptedPDFException("PDF file ID not found, could not generate decryption key  ("+s.getName()+')', EncryptedPDFException.ERROR_SYNTAX);
        }
        digest.update(toBytes(ids[0]));
        
        final Object rObj = s.resolveObject(infoDict.getDictEntry("/R"));
        if (rObj == null || rObj instanceof Number == false) {
            throw new EncryptedPDFException("Could not determine revision number of encryption method ("+s.resolveObject(infoDict.getDictEntry("/R"))+") ("+s.getName()+')', EncryptedPDFException.ERROR_SYNTAX);
        }
        final int r = ((Number)rObj).intValue();
        
        // Only the retry pass (allowRegenerate false) appends these bytes, so the first attempt
        // assumes encrypted metadata.
        if ((r == 3 || r == 4) && allowRegenerate == false) {
            /* Add four 0xFF bytes when regenerating the key for unencrypted metadata */
            digest.update((byte)0xFF);
            digest.update((byte)0xFF);
            digest.update((byte)0xFF);
            digest.update((byte)0xFF);
        }
        
        byte[] hashedDigest = digest.digest();
        
        if (r == 3 || r == 4) {
            final byte[] key;
            final int length;
            Object lengthObj = l;
            if (lengthObj == null) {
                lengthObj = s.resolveObject(infoDict.getDictEntry("/Length"));
            }
            // Absent /Length means 40 bits and smaller values are raised to 40; e.g. 128 gives a
            // 16-byte key and 56 gives 7 bytes, 44 is rejected as not a multiple of 8, and
            // anything over 128 exceeds the 16-byte MD5 digest and is rejected.
            if (lengthObj == null) {
                // assume 40 bit keys
                length = 40;
            } else if (lengthObj instanceof Number) {
                length = Math.max(40, ((Number)lengthObj).intValue());
            } else {
                throw new EncryptedPDFException("Invalid key length ("+lengthObj+"), cannot generate decryption key ("+s.getName()+')', EncryptedPDFException.ERROR_SYNTAX);
            }
            /* length should be a multiple of 8, and no less than 40 */
            if (length % 8 != 0) {
                throw new EncryptedPDFException("Could not determine key length to use, specified length not a multiple of 8 ("+length+')', EncryptedPDFException.ERROR_SYNTAX);
            } else if (length/8 > hashedDigest.length) {
                throw new EncryptedPDFException("Cannot generate decrypt key, specified key length ("+(length/8)+") is greater than generated key digest length ("+hashedDigest.length+") ("+s.getName()+')', EncryptedPDFException.ERROR_SYNTAX);
            } else {
                encryptionInfo.setBitLength(length);
                // Revisions 3 and 4 rehash the first length/8 bytes of the digest 50 more times.
                for (int i = 0; i < 50; i++) {
                    // digest() also resets the digest, so each round hashes only the previous
                    // round's leading bytes.
                    digest.update(hashedDigest, 0, length/8);
                    hashedDigest = digest.digest();
                }
                key = new byte[length/8];
                System.arraycopy(hashedDigest, 0, key, 0, key.length);
                hashedDigest = key;
            }
        } else if (r == 2) {
            /* a key of 5 bytes */
            final byte[] key = new byte[5];
            System.arraycopy(hashedDigest, 0, key, 0, key.length);
            hashedDigest = key;
        }
        
        /*
         * At this point, we have a key which according to spec should allow decryption. It needs to be verified
         * against the /U entry.
         */
        final String u = (String)s.resolveObject(infoDict.getDictEntry("/U"));
        final byte[] uBytes;
        if (u == null) {
            throw new EncryptedPDFException("Cannot verify decryption key, no /U entry available ("+s.getName()+')', EncryptedPDFException.ERROR_SYNTAX);
        }
        uBytes = toBytes(u);
        if (r == 3 || r == 4) {
            /* MD5 of padding and file ID, RC4-encrypted 20 times with XOR-varied keys, checked against the first 16 bytes of /U */
            digest.reset();
            digest.update(padding, 0, padding.length);
            digest.update(toBytes(ids[0]));
            // The first pass encrypts with the key itself; rounds 1 to 19 XOR every key byte with
            // the round number, e.g. in round 3 key byte 0x10 becomes 0x13.
            byte[] key = RC4Engine.cryptBytes(hashedDigest, digest.digest());
            final int keyLength = hashedDigest.length;
            for (int i = 1; i < 20; i++) {
                byte[] newKey = hashedDigest.clone();
                for (int j = 0; j < keyLength; j++) {
                    newKey[j] ^= (byte)i;
                }
                key = RC4Engine.cryptBytes(newKey, key);
            }
            // The 16-byte result is compared with only the first 16 bytes of /U.
            byte[] crypted = new byte[16];
            System.arraycopy(uBytes, 0, crypted, 0, 16);
            if (keysMatch(key, crypted)) {
                return hashedDigest;
            } else if (allowRegenerate) {
                log.info("Regenerating rev. 3 decryption key; metadata appears to be unencrypted ("+s.getName()+')');
                // The recursive call passes allowRegenerate false, so it cannot recurse again: at
                // most two attempts are made, and a failed retry falls through to the bad-password
                // exception.
                return generateKey(infoDict, password, s, false, l);
            }
        } else if (keysMatch(RC4Engine.cryptBytes(hashedDigest, padding), uBytes)) {
            return hashedDigest;
        }
        
        // Reached when a revision 3/4 check fails with no retry left, or when the other check
        // fails.
        throw new EncryptedPDFException("Could not verify decryption key against /U entry ("+s.getName()+')', EncryptedPDFException.ERROR_BAD_PASSWORD);
    }
    
    /**
     * A missing or non-map /CF yields a KeySet with both keys null instead of an exception, and
     * deriveObjectKeys keeps those nulls for version 4.
     */
    private final KeySet buildCryptFilterKeys(final PDFObj infoDict, final byte[] password, final PDFTextStream s, final boolean allowRegenerate) throws IOException {
        final Object filterDict = infoDict.getDictEntry("/CF");
        if (filterDict == null) {
            log.warn("No crypt filters specified, cannot generate decryption keys; document may be unreadable ("+s.getName()+')');
            return new KeySet(null, null, 4);
        } else if (filterDict instanceof Map == false) {
            log.warn("Invalid crypt filters object ["+filterDict+"], cannot generate decryption keys; document may be unreadable ("+s.getName()+')');
            return new KeySet(null, null, 4);
        }
        
        final Map filters = (Map)filterDict;
        // String.valueOf turns a missing entry into "null", which is then looked up in /CF like
        // any other filter name.
        final String streamFilterName = String.valueOf(infoDict.getDictEntry("/StmF"));
        final String stringFilterName = String.valueOf(infoDict.getDictEntry("/StrF"));
        encryptionInfo.setStmFName(streamFilterName);
        encryptionInfo.setStrFName(stringFilterName);
        
        // Each call reruns generateKey, so when both names refer to the same filter the same key
        // is computed twice.
        final byte[] streamKey = keyForCryptFilter(infoDict, password, s, allowRegenerate, filters, streamFilterName);
        final byte[] stringKey = keyForCryptFilter(infoDict, password, s, allowRegenerate, filters, stringFilterName);
        return new KeySet(streamKey, stringKey, 4);
    }
    
    private final byte[] keyForCryptFilter(final PDFObj infoDict, final byte[] password, final PDFTextStream s,
        final boolean allowRegenerate, final Map filters, final Object filterName) throws IOException {
        // An unknown or malformed filter entry yields a null key with a warning rather than an
        // exception.
        final Object filterDict = filters.get(filterName);
        if (filterDict == null) {
            log.warn("No crypt filter available for filter name ["+filterName+"], document may be unreadable ("+s.getName()+')');
            return null;
        } else if (filterDict instanceof Map == false) {
            log.warn("Invalid crypt filter object ["+filterDict+"] for filter name ["+filterName+"], document may be unreadable ("+s.getName()+')');
            return null;
        }
        
        final Map filter = (Map)filterDict;
        final String filterMethod = String.valueOf(filter.get("/CFM"));
        
        if (filterMethod.equals("/V2")) {
            /* RC4 */
            Object keyLength = filter.get("/Length");
            // A crypt filter /Length below 40 is dropped, so generateKey falls back to the
            // dictionary's /Length; a non-numeric value is passed on and rejected there as an
            // invalid key length.
            if (keyLength != null && keyLength instanceof Number && ((Number)keyLength).intValue() < 40) {
                keyLength = null;
            }
            return generateKey(infoDict, password, s, allowRegenerate, keyLength);
        } else {
            throw new EncryptedPDFException("Unsupported crypt filter method encountered ["+filterMethod+"] ("+s.getName()+')',
                EncryptedPDFException.ERROR_UNSUPPORTED);
        }
    }
    
    /**
     * Takes the KeySet built by initialize. V 1 and 2 derive one object key used for both streams
     * and strings; V 4 derives each non-null key separately and leaves null keys null.
     */
    static final KeySet deriveObjectKeys(final KeySet keySet, final int objId, final int gen, final PDFTextStream s)
        throws EncryptedPDFException {
        switch (keySet.getVersion()) {
            case 1:
            case 2: {
                final byte[] objectKey = computeObjectKey(keySet.getStreamKey(), objId, gen, s);
                return new KeySet(objectKey, objectKey, keySet.getVersion());
            }
            case 4: {
                final byte[] streamKey = keySet.getStreamKey() == null ? null : computeObjectKey(keySet.getStreamKey(), objId, gen, s);
                final byte[] stringKey = keySet.getStringKey() == null ? null : computeObjectKey(keySet.getStringKey(), objId, gen, s);
                return new KeySet(streamKey, stringKey, keySet.getVersion());
            }
            default:
                return throwUnsupportedVersion(keySet.getVersion(), s.getName());
        }
    }
    
    /**
     * Appends the low three bytes of the object number and the low two bytes of the generation,
     * low byte first, then hashes with MD5 and keeps min(keyLen+5, 16) bytes. E.g. objId 300
     * (0x12C) with gen 0 appends 2C 01 00 00 00; a 5-byte key gives a 10-byte object key and a
     * 16-byte key stays at 16.
     */
    private static final byte[] computeObjectKey(final byte[] key, final int objId, final int gen,
        final PDFTextStream s) throws EncryptedPDFException {
        final int keyLen = key.length;
        byte[] computedKey = new byte[keyLen + 5];
        System.arraycopy(key, 0, computedKey, 0, keyLen);
        computedKey[keyLen] = (byte)objId;
        computedKey[keyLen + 1] = (byte)(objId >>> 8);
        computedKey[keyLen + 2] = (byte)(objId >>> 16);
        computedKey[keyLen + 3] = (byte)gen;
        computedKey[keyLen + 4] = (byte)(gen >>> 8);
        
        final MessageDigest digest = s.getMd5Digest();
        digest.reset();
        digest.update(computedKey);
        computedKey = digest.digest();
        final int len = Math.min(keyLen + 5, 16);
        if (computedKey.length > len) {
            byte[] newKey = new byte[len];
            System.arraycopy(computedKey, 0, newKey, 0, len);
            computedKey = newKey;
        }
        return computedKey;
    }
    
    
    /**
     * Always yields 32 bytes. A null or empty password returns the shared padding array itself, so
     * callers must not modify the result; longer passwords are cut to 32 bytes, and e.g. a 5-byte
     * password is followed by the first 27 pad bytes.
     */
    private static final byte[] padPassword(final byte[] password) {
        final byte[] padded;
        final int keyLen = password == null ? 0 : password.length;
        
        if (keyLen == 0) {
            padded = padding;
        } else {
            padded = new byte[32];
            if (keyLen >= 32) {
                System.arraycopy(password, 0, padded, 0, 32);
            } else {
                System.arraycopy(password, 0, padded, 0, keyLen);
                System.arraycopy(padding, 0, padded, keyLen, 32-keyLen);
            }
        }    
        return padded;
    }
    
    /**
     * Arrays of different lengths never match.
     */
    private static final boolean keysMatch(final byte[] key1, final byte[] key2) {
        if (key1.length == key2.length) {
            for (int i = 0, len = key1.length; i < len; i++) {
                if (key1[i] != key2[i]) return false;
            }
            return true;
        }
        return false;
    }
    
    static final byte[] toBytes(final String in) {
        final byte[] bytes = new byte[in.length()];
        for (int i = 0, len = bytes.length; i < len; i++) {
            bytes[i] = (byte)(in.charAt(i) & 0xFF);
        }
        return bytes;
    }
    
    /**
     * Declared to return KeySet so deriveObjectKeys can write return throwUnsupportedVersion(...);
     * it never returns normally.
     */
    private static KeySet throwUnsupportedVersion(final int v, final String pdf) throws EncryptedPDFException {
        throw new EncryptedPDFException("Version "+v+" encryption in force, not supported by PDFTextStream " +
            "[unpublished proprietary Adobe algorithm] ("+pdf+')', EncryptedPDFException.ERROR_UNSUPPORTED);
    }
    
    /**
     * Pairs the stream and string keys with the /V number that decides how deriveObjectKeys treats
     * them; for V 4 either key may be null.
     */
    static class KeySet {
        private final byte[] streamKey, stringKey;
        private int version;
        
        public KeySet(final byte[] streamKey, final byte[] stringKey, final int version) {
            this.streamKey = streamKey;
            this.stringKey = stringKey;
            this.version = version;
        }
        
        public byte[] getStreamKey() {
            return streamKey;
        }
        
        public byte[] getStringKey() {
            return stringKey;
        }
        
        int getVersion() {
            return version;
        }
        
        public String toString() {
            return super.toString()+"[v"+version+"]: [\nstream key: "+MiscUtilities.arrayToString(streamKey)+
                "\nstring key: "+MiscUtilities.arrayToString(stringKey)+"   ]";
        }
    }
}
