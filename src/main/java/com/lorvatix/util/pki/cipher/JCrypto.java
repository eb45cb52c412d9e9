package com.lorvatix.util.pki.cipher;

import com.lorvatix.util.pki.PKIException;
import com.lorvatix.util.pki.cipher.lib.JHardLib;
import com.lorvatix.util.pki.cipher.lib.JSoftLib;

import java.util.Hashtable;

/**
 * The entry to the crypto devices: "JSOFT_LIB" (software) and "JHARD_LIB" (a hardware device).
 * A device is initialised once and then gives its Session.
 */
public class JCrypto {

    private static final String JSOFT_LIB = "JSOFT_LIB";
    private static final String JHARD_LIB = "JHARD_LIB";

    private static JCrypto instance = null;

    private Hashtable sessions = new Hashtable();

    private JCrypto() {
    }

    public static synchronized JCrypto getInstance() {
        if (instance == null) {
            instance = new JCrypto();
        }
        return instance;
    }

    /** Initialises a device; param is reserved for the device's settings and may be null. */
    public synchronized boolean initialize(String deviceName, Object param) throws PKIException {
        if (sessions.containsKey(deviceName)) {
            return true;
        }
        if (JSOFT_LIB.equals(deviceName)) {
            sessions.put(deviceName, new JSoftLib());
        } else if (JHARD_LIB.equals(deviceName)) {
            sessions.put(deviceName, new JHardLib());
        } else {
            throw new PKIException("850100", "不支持的密码设备 " + deviceName);
        }
        return true;
    }

    public synchronized Session openSession(String deviceName) throws PKIException {
        Session session = (Session) sessions.get(deviceName);
        if (session == null) {
            throw new PKIException("850101", "密码设备未初始化 " + deviceName);
        }
        return session;
    }
}
