/*
 * Plain holder that one native call fills: an error code plus one typed slot for each kind of
 * result. A reader checks getErrorCode first and then reads the single slot its call uses. Slots
 * the call leaves unset keep Java's defaults: null for the array, list and string, false for the
 * boolean and 0 for the int.
 */
package cfca.mobile.keydevice;

import java.util.List;

/**
 * Result of one native call: errorCode 0 means success, and the result field that the method
 * names carries the value.
 */
public class JniResult {

	private long errorCode;
	private byte[] byteResult;
	private boolean boolResult;
	private int iResult;
	private List<byte[]> listByte;
	private String stringResult;

	public long getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(long errorCode) {
		this.errorCode = errorCode;
	}

	public byte[] getByteResult() {
		return byteResult;
	}

	public void setByteResult(byte[] byteResult) {
		this.byteResult = byteResult;
	}

	/**
	 * Reads false when the call set no boolean, the same as a real false, so the error code must
	 * be checked first.
	 */
	public boolean getBoolResult() {
		return boolResult;
	}

	public void setBoolResult(boolean boolResult) {
		this.boolResult = boolResult;
	}

	public int getiResult() {
		return iResult;
	}

	public void setiResult(int iResult) {
		this.iResult = iResult;
	}

	public List<byte[]> getListByte() {
		return listByte;
	}

	public void setListByte(List<byte[]> listByte) {
		this.listByte = listByte;
	}

	public String getStringResult() {
		return stringResult;
	}

	public void setStringResult(String stringResult) {
		this.stringResult = stringResult;
	}
}
