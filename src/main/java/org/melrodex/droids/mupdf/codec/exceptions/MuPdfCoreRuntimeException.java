/*
 * Unchecked exception that pairs a message with an int status, set once in the constructor and
 * read through getStatus.
 */
package org.melrodex.droids.mupdf.codec.exceptions;

public class MuPdfCoreRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 5282017928477323344L;
    private int status;

    protected MuPdfCoreRuntimeException(int status, String msg) {
        super(msg);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

}
