/*
 * Tests the row menu in all-PDF mode: rename offers the name without ".pdf" and adds it back, and
 * removing a file also removes its read record. The one PDF is opened first, so a record exists
 * for the delete to clear.
 */
package com.elbenor.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.elbenor.activity.UpdateCheck;
import com.elbenor.activity.homepage.DocumentFragmentTest;
import com.elbenor.activity.homepage.Main;
import com.elbenor.bean.FileRecordBean;
import com.elbenor.tool.ListDataSave;
import com.fenmevo.ElbeNor.R;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileAllPDFAdapterTest {

	@Test
	public void allPdfRowsRenameKeepingTheSuffixAndDeleteWithTheirRecord() throws Exception {
		DocumentFragmentTest.resetAppState();
		File root = Environment.getExternalStorageDirectory();
		DocumentFragmentTest.write(new File(root, "old.pdf"), 10, 1000);
		Main main = DocumentFragmentTest.openDocuments();
		DocumentFragmentTest.menu(main.findViewById(R.id.action_sort), R.id.action_show_all_pdf);
		ListView pdfs = main.findViewById(R.id.document_show_pdf_lv);
		// The scan runs in the background, so this polls until the single row appears.
		UpdateCheck.idleWhile(() -> pdfs.getAdapter().getCount() < 1);

		DocumentFragmentTest.menu(pdfs.getAdapter().getView(0, null, pdfs).findViewById(R.id.ofd_file_more), R.id.more_rename);
		EditText name = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// The field holds the name without its suffix; entering "new" must give new.pdf on disk
		// and in the list.
		assertEquals("old", name.getText().toString());
		name.setText("new");
		FileAdapterTest.confirm();
		assertEquals("重命名成功", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(root, "new.pdf").isFile());
		assertEquals(List.of("new.pdf"), DocumentFragmentTest.names(pdfs));

		// Opening the file adds a read record, which the delete below must remove along with the
		// file and the row.
		pdfs.performItemClick(null, 0, 0);
		DocumentFragmentTest.menu(pdfs.getAdapter().getView(0, null, pdfs).findViewById(R.id.ofd_file_more), R.id.more_remove);
		FileAdapterTest.confirm();
		assertFalse(new File(root, "new.pdf").exists());
		assertEquals(0, pdfs.getAdapter().getCount());
		List<FileRecordBean> records = new ListDataSave(main, "power_fileRecord").getDataList("azt-FileRecordBean");
		assertTrue(records.isEmpty());
		// Leaves the tab in folder view once the checks are done.
		DocumentFragmentTest.menu(main.findViewById(R.id.action_sort), R.id.action_show_folder);
	}
}
