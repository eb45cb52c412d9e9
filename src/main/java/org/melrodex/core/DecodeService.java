package org.melrodex.core;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

import org.melrodex.ui.viewer.SignInfo;

/**
 * The open PDF behind the viewer: reading, rendering, stamping, signing, verifying and deleting.
 * Pages are numbered from 1. Page coordinates are PDF points measured from the top-left corner
 * of the page; x and y of a stamp name its centre. An annotation is named by a handle that the
 * listing of its page gives.
 */
public interface DecodeService {

	void open(String fileName, String password);

	int getPageCount();

	RectF getPageSize(int page);

	Bitmap renderBitmap(int page, float zoom);

	void recycle();

	ArrayList<Long> findCurPageAllAnnotation(int page);

	Rect imageRect(int page, long annotation);

	/** The kind of an annotation: the seal type of a signature, 3 for an unsigned stamp, -1 else. */
	int isCurAnnotationForSign(int page, long annotation);

	/** The number of a signature in the document, from 1. */
	int annotID(int page, long annotation);

	/** The PDF object number that the parts of one signature share. */
	int getannotVObjID(int page, long annotation);

	boolean verifUserAnnotationSign(int page, long annotation);

	SignInfo findCurPageAnnotation(int page, long annotation);

	/** An image signed with the PKCS#12 key; a width or height of 0 takes the image's size times scale. */
	boolean addSignOrWriteAnnotation(int page, String text, int x, int y, int width, int height, byte[] image,
			int sealType, byte[] pfxData, String password, long time, float scale);

	/** An image stamp with no signature. */
	boolean addSignOrWriteAnnotation(int page, int x, int y, int width, int height, byte[] image);

	/** As addSignOrWriteAnnotation, placed at anchor position 0-8 of the first keyword found, moved by offX, offY. */
	boolean addSealFormOcationModeAnnotation(String keyword, String endKeyword, long page, int offX, int offY,
			int position, int width, int height, byte[] image, byte[] pfxData, String password, int sealType, long time);

	boolean addSealFormOcationModeAddImage(String keyword, String swfStr, long page, int offX, int offY, int position,
			int width, int height, byte[] image);

	/** Prepares a signature made outside (a key device): returns the Base64 of the bytes it signs. */
	String getAddSealEx(int page, byte[] certData, int x, int y, int sealType, int num, long time, float offX,
			int sealImgData, int sealImageW);

	/** Puts the PKCS#7 made over what getAddSealEx returned into the prepared signature. */
	boolean addP7Data(byte[] signerData, int page);

	/** Removes a signature made with the given PKCS#12 certificate; another certificate is refused. */
	int delectInkAnnotation(int page, long annotation, byte[] pfxData, String password);

	boolean savePDFFile(String fileName);
}
