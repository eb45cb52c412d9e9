/*
 * Two-step device setup. initFPFactory records the type and, for type 1, creates the shared static
 * LibFp once. getInstance then opens the device through LibFp.FpOpenEx and retries once after
 * GetRootRight when the first attempt returns FP_ERROR_OPEN.
 */
package com.lordalia.fingerprint;

public class FingerPrintFactory {
	public static final int FP_OK = 0;
	public static final int FP_ERROR_DRIVE = 260;
    public static final int FP_ERROR_OPEN = 258;
    public static final int FP_NO_FINGER = 2;

    public static LibFp fpAnHanDaInfa;
    private int openDriveType = 0;
  
  /**
   * 初始化 openDriveType 打开设备类型，为 1 时创建设备接口
   * **/
	public void initFPFactory(int openDriveType)
	{
		this.openDriveType = openDriveType;
		if(openDriveType == 1){
			if(fpAnHanDaInfa == null)
				fpAnHanDaInfa = new LibFp();
		}
	}
 /**
  * 打开设备 -1 未初始化
  * **/
	public int getInstance() {
		int ret = -1;
		
		// For any type other than 1, or before initFPFactory, getInstance returns -1.
		if(openDriveType == 1){
		    ret = LibFp.FpOpenEx((short)0x2109, (short)0x7638);
			if (ret == FP_ERROR_OPEN) {
				LibFp.GetRootRight();
				ret = LibFp.FpOpenEx((short)0x2109, (short)0x7638);
			}
		}	       
		return ret;
	}
}
