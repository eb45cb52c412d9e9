package org.melrodex;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xutils.x;

@RunWith(RobolectricTestRunner.class)
public class AnySignAppTest {

	@Test
	public void theManifestsApplicationStartsXUtilsForHttpSender() {
		assertSame(AnySignApp.class, RuntimeEnvironment.getApplication().getClass());
		// xUtils keeps the first Application it is given, so an earlier test's may stand here.
		assertTrue(x.app() instanceof AnySignApp);
	}
}
