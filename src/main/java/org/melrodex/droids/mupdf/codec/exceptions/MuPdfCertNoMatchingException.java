/*
 * Unchecked exception that holds only a message; its protected constructor lets only this package
 * or subclasses create it.
 */
package org.melrodex.droids.mupdf.codec.exceptions;

public class MuPdfCertNoMatchingException extends RuntimeException {

    private static final long serialVersionUID = 279343734304248121L;
    protected MuPdfCertNoMatchingException(String msg) {
        super(msg);
    }

}
