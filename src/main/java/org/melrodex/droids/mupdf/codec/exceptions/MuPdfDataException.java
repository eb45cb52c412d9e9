/*
 * Unchecked exception with only a message, which only this package or subclasses can construct.
 */
package org.melrodex.droids.mupdf.codec.exceptions;

public class MuPdfDataException extends RuntimeException {

    private static final long serialVersionUID = -8386497309738795990L;

    protected MuPdfDataException(String msg) {
        super(msg);
    }

}
