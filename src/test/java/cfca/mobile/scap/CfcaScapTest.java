/*
 * Checks device discovery through CfcaScap.getActiveDevices under Robolectric. The application
 * context is expected to yield exactly one device, backed by the native driver class. A null
 * context must be refused with an invalid-parameter code instead of returning a list.
 */
package cfca.mobile.scap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cfca.mobile.exception.CodeException;
import cfca.mobile.scap.impl.CFCAKeyDeviceImpl;
import cfca.mobile.scap.impl.CFCAKeyDriverImpl_C;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CfcaScapTest {

	@Test
	public void theConfiguredDeviceIsListedWithItsNativeDriver() throws CodeException {
		List<CFCAKeyDevice> devices = CfcaScap.getActiveDevices(RuntimeEnvironment.getApplication());
		// The other device tests take get(0), so they depend on this single entry.
		assertEquals(1, devices.size());
		assertTrue(((CFCAKeyDeviceImpl) devices.get(0)).getDriver() instanceof CFCAKeyDriverImpl_C);
	}

	@Test
	public void aNullContextIsRefused() {
		try {
			CfcaScap.getActiveDevices(null);
			// fail() runs only when no CodeException was thrown; its AssertionError is not a
			// CodeException, so the catch below does not swallow it.
			fail();
		} catch (CodeException e) {
			assertEquals(CodeException.S_INVALID_PARAMETER, e.getCode());
		}
	}
}
