/*
 * Tests the row menu of the document folder list: rename and delete take effect only after the
 * dialog is confirmed and then relist the folder; share starts a chooser around a SEND Intent;
 * move is picked on the file and confirmed on the target folder's row. The @Before gives the root
 * a Docs folder and x.pdf and opens the document tab.
 */
package com.elbenor.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.elbenor.activity.homepage.DocumentFragmentTest;
import com.elbenor.activity.homepage.Main;
import com.fenmevo.ElbeNor.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileAdapterTest {
	private Main main;
	private File root;

	@Before
	public void listAFolderAndAPdf() throws Exception {
		DocumentFragmentTest.resetAppState();
		root = Environment.getExternalStorageDirectory();
		new File(root, "Docs").mkdirs();
		DocumentFragmentTest.write(new File(root, "x.pdf"), 10, 1000);
		main = DocumentFragmentTest.openDocuments();
	}

	/** Opens the row menu of the named file and picks item. */
	private void rowMenu(String name, int item) {
		ListView list = main.findViewById(R.id.document_show_folder_lv);
		int position = DocumentFragmentTest.names(list).indexOf(name);
		// getView builds a fresh row for the position, and its file_more view opens that row's
		// menu.
		DocumentFragmentTest.menu(list.getAdapter().getView(position, null, list).findViewById(R.id.file_more), item);
	}

	/**
	 * Presses the positive button of the latest dialog, then idles so the relist runs before
	 * asserting.
	 */
	public static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void renameAndDeleteAfterConfirmingRelistTheFolder() {
		rowMenu("x.pdf", R.id.more_rename);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(rename).getView()).setText("y.pdf");
		confirm();
		assertEquals("重命名成功", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(root, "y.pdf").isFile());
		assertTrue(DocumentFragmentTest.names(main.findViewById(R.id.document_show_folder_lv)).contains("y.pdf"));

		rowMenu("y.pdf", R.id.more_remove);
		// Choosing remove only asks; the file stays until confirmed.
		assertTrue(new File(root, "y.pdf").exists());
		confirm();
		assertFalse(new File(root, "y.pdf").exists());
		assertEquals("y.pdf 删除成功", ShadowToast.getTextOfLatestToast());
		assertFalse(DocumentFragmentTest.names(main.findViewById(R.id.document_show_folder_lv)).contains("y.pdf"));
	}

	@Test
	public void shareSendsTheFileAndMovePutsItIntoTheChosenFolder() {
		rowMenu("x.pdf", R.id.more_share);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// The SEND Intent sits inside the chooser as EXTRA_INTENT, with the file passed as a file
		// Uri.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(root, "x.pdf")), send.getParcelableExtra(Intent.EXTRA_STREAM));

		rowMenu("x.pdf", R.id.more_move);
		// The second step, on the Docs row, completes the move begun on x.pdf; the file lands in
		// Docs and leaves the root listing.
		rowMenu("Docs", R.id.more_move_confirm);
		assertTrue(new File(root, "Docs/x.pdf").isFile());
		assertFalse(DocumentFragmentTest.names(main.findViewById(R.id.document_show_folder_lv)).contains("x.pdf"));
	}
}
