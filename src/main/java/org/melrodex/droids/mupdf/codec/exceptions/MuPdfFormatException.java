/*
 * Unchecked exception with just a message; its protected constructor limits who can create it.
 */
package org.melrodex.droids.mupdf.codec.exceptions;

public class MuPdfFormatException extends RuntimeException {

	private static final long serialVersionUID = -870313416272591795L;

	protected MuPdfFormatException(String msg) {
		super(msg);
	}
}
