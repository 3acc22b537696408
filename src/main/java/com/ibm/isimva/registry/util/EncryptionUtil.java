package com.ibm.isimva.registry.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Password hashing: a stored password is the Base64 text of the SHA-256 digest of the UTF-8
 * password.
 */
public class EncryptionUtil {

    private static final String UTF8 = "UTF-8";
    private static final EncryptionUtil encryptionUtil = new EncryptionUtil();

    public static EncryptionUtil getEncryptionUtil() {
        return encryptionUtil;
    }

    /**
     * Hashes the password and compares it with the stored hash.
     *
     * @param password
     *            the plain password
     * @param stored
     *            the stored hash as UTF-8 bytes
     * @return true if they match.
     */
    public boolean hashAndCompare(String password, byte[] stored) throws UnsupportedEncodingException {
        byte[] hash = Base64.getEncoder().encode(sha256().digest(password.getBytes(UTF8)));
        return MessageDigest.isEqual(hash, stored);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
