/*
 * Declares the operations a device offers. Each takes a Mechanism naming the algorithm and, where
 * a key is needed, a JKey whose type says how its bytes are read. Callers get an implementation
 * from JCrypto.openSession after initialize has registered that device, and errors come back as
 * PKIException.
 */
package com.lorvatix.util.pki.cipher;

import com.lorvatix.util.pki.PKIException;

import java.io.InputStream;

/**
 * The cryptographic operations of one device ("JSOFT_LIB" in software, "JHARD_LIB" a hardware
 * device), opened through JCrypto.
 */
public interface Session {

    byte[] digest(Mechanism mechanism, byte[] data) throws PKIException;

    byte[] digest(Mechanism mechanism, InputStream in, int bufSize) throws PKIException;

    byte[] sign(Mechanism mechanism, JKey priKey, byte[] data) throws PKIException;

    boolean verifySign(Mechanism mechanism, JKey pubKey, byte[] data, byte[] signature) throws PKIException;

    boolean verifySign(Mechanism mechanism, JKey pubKey, InputStream in, byte[] signature) throws PKIException;

    byte[] encrypt(Mechanism mechanism, JKey key, byte[] data) throws PKIException;

    byte[] decrypt(Mechanism mechanism, JKey key, byte[] data) throws PKIException;

    JKey generateKey(Mechanism mechanism, int keyLength) throws PKIException;

    JKeyPair generateKeyPair(Mechanism mechanism, int keyLength) throws PKIException;

    JKey generatePBEKey(Mechanism mechanism, char[] password) throws PKIException;
}
