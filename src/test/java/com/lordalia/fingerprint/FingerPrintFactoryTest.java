/*
 * Checks that the fingerprint factory opens its reader only after initFPFactory(1). Also checks
 * that FPError formats each code as a message followed by the code in brackets.
 */
package com.lordalia.fingerprint;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FingerPrintFactoryTest {

	@Test
	public void initWithType1OpensTheReaderAfterAskingForRootRights() {
		FingerPrintFactory factory = new FingerPrintFactory();
		factory.initFPFactory(1);
		assertEquals(FingerPrintFactory.FP_OK, factory.getInstance());
		// A second call on an opened factory returns FP_OK again.
		assertEquals(FingerPrintFactory.FP_OK, factory.getInstance());
	}

	@Test
	public void withoutInitOrWithAnotherTypeTheReaderIsNotOpened() {
		// -1 comes back both when init was never called and when the type is 0.
		assertEquals(-1, new FingerPrintFactory().getInstance());
		FingerPrintFactory factory = new FingerPrintFactory();
		factory.initFPFactory(0);
		assertEquals(-1, factory.getInstance());
	}

	@Test
	public void errorMessagesCarryTheirCode() {
		assertEquals("执行成功[0]", FPError.GetError(FingerPrintFactory.FP_OK));
		assertEquals("传感器上没有手指[2]", FPError.GetError(FingerPrintFactory.FP_NO_FINGER));
		assertEquals("驱动打开失败[258]", FPError.GetError(FingerPrintFactory.FP_ERROR_OPEN));
		assertEquals("驱动未打开[260]", FPError.GetError(FingerPrintFactory.FP_ERROR_DRIVE));
		assertEquals("打开文件失败[772]", FPError.GetError(772));
		// Codes with no message of their own share one generic text, still tagged with the code.
		assertEquals("未知错误[33]", FPError.GetError(33));
	}
}
