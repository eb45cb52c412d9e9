/*
 * Unchecked exception that carries a message and an int status, fixed by the protected constructor
 * and returned by getStatus.
 */
package org.melrodex.droids.mupdf.codec.exceptions;

public class MuPdfCoreStatusException extends RuntimeException {

    private static final long serialVersionUID = -4666739419529885836L;
    private int status;

    protected MuPdfCoreStatusException(int status, String msg) {
        super(msg);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
