package com.lordalia.fingerprint;

/**
 * Stand-in for the JNI wrapper of the USB fingerprint reader (the vendor's native library is not
 * available). It loads no native code and behaves as one reader plugged in at VID 0x2109 /
 * PID 0x7638 whose USB node needs root rights before it can be opened: FpOpenEx answers
 * FP_ERROR_OPEN (258) until GetRootRight has been called, then FP_OK; any other VID/PID answers
 * 262 (获取驱动列表失败, no such device). The codes are those FPError knows.
 */
public class LibFp {

	private static final short READER_VID = (short) 0x2109;
	private static final short READER_PID = (short) 0x7638;

	private static boolean rootRight = false;

	public LibFp() {
	}

	public static int FpOpenEx(short vid, short pid) {
		if (vid != READER_VID || pid != READER_PID)
			return 262;
		return rootRight ? FingerPrintFactory.FP_OK : FingerPrintFactory.FP_ERROR_OPEN;
	}

	public static int GetRootRight() {
		rootRight = true;
		return FingerPrintFactory.FP_OK;
	}
}
