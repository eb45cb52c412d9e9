package com.lorvatix.util.pki;

/**
 * Library settings.
 */
public class PKIBaseConfig {

    private static boolean verifyP10Signature = true;

    /** Whether PKCS10.load checks the request's signature. */
    public static boolean isVerifyP10Signature() {
        return verifyP10Signature;
    }
}
