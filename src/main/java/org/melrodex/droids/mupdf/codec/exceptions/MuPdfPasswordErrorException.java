/*
 * Unchecked exception with only a message, which only this package or subclasses can construct.
 */
package org.melrodex.droids.mupdf.codec.exceptions;

public class MuPdfPasswordErrorException extends RuntimeException {

	private static final long serialVersionUID = -2544712272461005930L;

	protected MuPdfPasswordErrorException(String msg) {
		super(msg);
	}

}
