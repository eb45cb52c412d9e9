/*
 * Plain mutable bean with four fields, getters and setters, and no validation. The public static
 * ints hold the distinct values 0 to 3: the first two are named for result kinds and the last two
 * for operation kinds.
 */
package cfca.mobile.scap;

import cfca.mobile.exception.CodeException;

public class ScapResult {
	
	public static int resulteType_sucesse = 0;
	
	public static int resulteType_cancel = 1;
	
	public static int scapType_sign = 2;
	
	public static int scapType_changePWD = 3;
	/**
	 * Defaults to 0, the same value as resulteType_sucesse, until setFlag is called.
	 */
	private int flag;
	
	private int scapType;
	
	private CodeException exception;
	
	private byte[] resultValue;
	
	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getScapType() {
		return scapType;
	}

	public void setScapType(int scapType) {
		this.scapType = scapType;
	}

	public CodeException getException() {
		return exception;
	}

	public void setException(CodeException exception) {
		this.exception = exception;
	}

	public byte[] getResultValue() {
		return resultValue;
	}

	public void setResultValue(byte[] resultValue) {
		this.resultValue = resultValue;
	}
	
	
	

}
