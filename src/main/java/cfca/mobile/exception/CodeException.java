/*
 * Checked exception that carries a string error code next to the usual message and cause. The
 * public static fields hold the code values: negative integers written as strings, from "-1" to
 * "-12". Callers throw these codes and read them back with getCode().
 */
package cfca.mobile.exception;

public class CodeException extends Exception {

	private static final long serialVersionUID = -4250114006581270822L;

	public static String S_DEVICE_FAILURE        	= "-1"; 
	
	public static String S_INVALID_PASSWORD 		= "-2"; 
	
	public static String S_DEVICE_LOCK          	= "-3"; 
	
	public static String S_NOT_ENOUGH_MEMORY 		= "-4"; 
	
	public static String S_INVALID_CERTIFICATE 		= "-5";  
	
	public static String S_INVALID_ALGORITHM 		= "-6"; 
	
	public static String S_INVALID_PARAMETER 		= "-7";  
	
	public static String S_UNKOWN_ERROR   	 		= "-8"; 
	
	public static String S_USER_CANCEL 	 			= "-9"; 
	
	public static String S_TIME_OUT                  = "-10"; 
	
	public static String S_CONTAINER_ISFULL          = "-11"; 
	
	public static String S_LIB_INITIALIZATION_FAILED = "-12"; 
	
	/**
	 * Set by whichever constructor runs and never changed afterwards. It is null if the caller
	 * passes null, and the superclass message is left unset by the one-argument constructor.
	 */
	private String code;
	
	public CodeException(String code) {
		super();
		this.code = code;
	}

	public CodeException(String code, String detailMessage) {
		super(detailMessage);
		this.code = code;
	}

	public CodeException(String code, Throwable throwable) {
		super(throwable);
		this.code = code;
	}

	public CodeException(String code, String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
	
}
