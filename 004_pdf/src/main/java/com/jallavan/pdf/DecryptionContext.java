package com.jallavan.pdf;

import java.io.IOException;
import java.security.MessageDigest;

/**
 * The document being decrypted, as EncryptionHandler sees it: values of the /Encrypt dictionary
 * with indirect references followed, an MD5 digester, and the file IDs of the trailer.
 */
interface DecryptionContext extends Document
{
    Object resolve(Object value) throws IOException;

    /** The document's MD5 digester; callers reset it before use. */
    MessageDigest getDigester() throws EncryptedPDFException;

    /** The strings of the trailer's /ID array, or null if it has none. */
    String[] getFileIDs();
}
