package com.lorvatix.util.pki;

/**
 * The library's checked exception: an error code and a message, with the cause where there is one.
 */
public class PKIException extends Exception {

    public PKIException(String message) {
        super(message);
    }

    public PKIException(String errCode, String message) {
        super(errCode + ": " + message);
    }

    public PKIException(String errCode, String message, Throwable cause) {
        super(errCode + ": " + message, cause);
    }
}
