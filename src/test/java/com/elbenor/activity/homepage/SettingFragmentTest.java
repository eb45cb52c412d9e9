/*
 * Checks that each row of the settings tab (tab 2) starts its screen, and that the feedback row
 * sends a mailto SENDTO Intent or, when no app can take it, a toast.
 */
package com.elbenor.activity.homepage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.fenmevo.ElbeNor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

	@Test
	public void eachRowOpensItsScreen() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(2);
		ShadowLooper.idleMainLooper();
		// Row ids are looked up by resource name at run time, and each expected screen is compared
		// by class name string.
		String[][] rows = { { "main_relat_signature", "com.elbenor.activity.Azt_Handwritten" },
				{ "main_my_relat_setting", "com.elbenor.activity.PowerReadModelActivity" },
				{ "main_my_relat_scan", "com.fenmevo.scan.MipcaActivityCapture" },
				{ "main_relat_about", "com.elbenor.activity.AboutPdfActivity" } };
		for (String[] row : rows) {
			main.findViewById(main.getResources().getIdentifier(row[0], "id", main.getPackageName())).performClick();
			// getNextStartedActivity takes one recorded Intent at a time, so each row is checked
			// against its own start.
			assertEquals(row[1], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		main.findViewById(R.id.main_relat_feedback).performClick();
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:feedback@mail.example", mail.getDataString());
	}

	@Test
	public void feedbackWithoutAnEmailAppSaysSo() {
		// With checkActivities on, starting an Intent that no activity resolves fails, as the
		// SENDTO Intent does here, and the fragment must answer with the toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(2);
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.main_relat_feedback).performClick();
		assertEquals("未找到可发送邮件的应用", ShadowToast.getTextOfLatestToast());
	}
}
