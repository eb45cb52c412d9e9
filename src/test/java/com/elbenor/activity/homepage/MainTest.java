/*
 * Checks that Main's bottom bar swaps the fragment in layFrame, with the record tab shown first,
 * that back toasts once before sending the task to the background, and that an UpdateBean in the
 * start Intent raises the update prompt only on the first of two starts. shown idles the main
 * looper first because the fragment swap lands on a later pass of the loop.
 */
package com.elbenor.activity.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.elbenor.bean.UpdateBean;
import com.fenmevo.ElbeNor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	private static Fragment shown(Main main) {
		ShadowLooper.idleMainLooper();
		return main.getSupportFragmentManager().findFragmentById(R.id.layFrame);
	}

	@Test
	public void eachTabShowsItsFragmentAndTheRecordTabComesFirst() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Tab 1, the record tab, is what a fresh Main shows.
		assertTrue(shown(main) instanceof ReadRecordFragment);
		BottomNavigationBar bar = main.findViewById(R.id.bottom_navigation_bar);
		bar.selectTab(0);
		assertTrue(shown(main) instanceof DocumentFragment);
		bar.selectTab(2);
		assertTrue(shown(main) instanceof SettingFragment);
		bar.selectTab(1);
		assertTrue(shown(main) instanceof ReadRecordFragment);
	}

	@Test
	public void backAtTheTopToastsFirstAndTheSecondPressSendsTheAppToTheBackground() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// The first press only toasts; the second moves the task back while the activity keeps
		// running, not finishing.
		main.onBackPressed();
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(main).isTaskMovedToBack());
		main.onBackPressed();
		assertTrue(shadowOf(main).isTaskMovedToBack());
		assertFalse(main.isFinishing());
	}

	@Test
	public void theUpdatePromptShowsOnceADay() {
		UpdateBean bean = new UpdateBean();
		bean.versionMessage = "新版本";
		// This URL is never fetched, since the prompt is not answered.
		bean.versionUrl1 = "http://127.0.0.1:1/AnyPDF.apk";
		bean.newVersion = "2.0";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class).putExtra("updateMessgae", bean);
		Robolectric.buildActivity(Main.class, intent).setup();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		// Clearing the recorded dialog makes the null below mean the second build showed no
		// prompt, rather than finding the first one.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(Main.class, intent).setup();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
