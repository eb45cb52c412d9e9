package org.melrodex.core.models;

import org.melrodex.core.DecodeService;
import org.melrodex.droids.mupdf.codec.MuPdfDecodeService;

/** The document the viewer shows; its decodeService holds the open PDF. */
public class DocumentModel {

	public DecodeService decodeService;

	public DocumentModel() {
		decodeService = new MuPdfDecodeService();
	}
}
