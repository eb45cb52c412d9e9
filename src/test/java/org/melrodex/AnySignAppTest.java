package org.melrodex;

import static org.junit.Assert.assertSame;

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
		assertSame(RuntimeEnvironment.getApplication(), x.app());
	}
}
