package com.elbenor.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elbenor.updateserver.UpdateServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test fixture: the update-server stand-in on the port that the update_url setting names (set here
 * before Constants is read, unless the run sets it), and the app's start up to the Activity it opens.
 */
public class UpdateCheck {
	private static final int PORT;

	static {
		try {
			if (System.getProperty("update_url") == null) {
				try (ServerSocket free = new ServerSocket(0)) {
					System.setProperty("update_url", "http://127.0.0.1:" + free.getLocalPort() + "/checkAuthAndCheckUpgrade");
				}
			}
			PORT = new URL(System.getProperty("update_url")).getPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Serves newVersion and the build's resources.apk as its APK; stop it after the test. */
	public static UpdateServer serve(String newVersion) throws Exception {
		return new UpdateServer(newVersion, "修复了若干问题", new File("target/resources.apk")).start(PORT);
	}

	/** Idles the main looper (and lets other threads run) while busy says so, for at most 10 s. */
	public static void idleWhile(BooleanSupplier busy) throws InterruptedException {
		for (int i = 0; i < 200 && busy.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
	}

	/** Idles until the activity starts another one, and returns that Intent (null after 10 s). */
	public static Intent nextStarted(Activity activity) throws InterruptedException {
		Intent[] next = new Intent[1];
		idleWhile(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) == null);
		return next[0];
	}

	/** The app's start: WelcomeActivity as the launcher creates it, then the Intent it opens Main with. */
	public static Intent start() throws InterruptedException {
		return nextStarted(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
	}
}
