/*
 * Tests Main's document tab against files the @Before writes under the test's external storage:
 * browsing and going back, search, new folders, sorting, all-PDF mode with refresh, opening a PDF,
 * and the grouped scan of DocumentAllFragment. resetAppState, openDocuments, write, names and menu
 * are static so the adapter and record tests share them. Most steps idle the main looper, or poll
 * with UpdateCheck.idleWhile for background scans, so the list has been updated before it is read.
 */
package com.elbenor.activity.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.elbenor.activity.UpdateCheck;
import com.elbenor.bean.FileRecordBean;
import com.elbenor.bean.PdfGroupBean;
import com.elbenor.tool.ListDataSave;
import com.fenmevo.ElbeNor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.melrodex.AnySignApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DocumentFragmentTest {
	private Main main;
	/**
	 * Every expected path in the assertions is built from this root.
	 */
	private File root;

	/** Storage: Books/{a.pdf 100 B, big.pdf 300 B, notes.txt, Sub/deep.pdf}, z.pdf 200 B, .hidden/. */
	@Before
	public void openTheDocumentTab() throws IOException {
		root = Environment.getExternalStorageDirectory();
		new File(root, "Books/Sub").mkdirs();
		new File(root, ".hidden").mkdirs();
		// Sizes and times agree in order (a.pdf 100 B at 1000, big.pdf 300 B at 3000), so size and
		// date sorts give the same list until the sort test rewrites a.pdf.
		write(new File(root, "Books/a.pdf"), 100, 1000);
		write(new File(root, "Books/big.pdf"), 300, 3000);
		write(new File(root, "Books/notes.txt"), 10, 2000);
		write(new File(root, "Books/Sub/deep.pdf"), 50, 2000);
		write(new File(root, "z.pdf"), 200, 2000);
		// Reset before Main is built, since these static fields can outlive one test and carry a
		// mode or sort choice into the next.
		resetAppState();
		main = openDocuments();
	}

	/** The app's choices held in AnySignApp, as a new process starts with them. */
	public static void resetAppState() {
		AnySignApp.isShowAllPDF = false;
		AnySignApp.sortWay = 0;
		AnySignApp.recordSortWay = 0;
	}

	public static Main openDocuments() {
		// Main opens on the record tab (see MainTest), so tab 0 is selected and the looper idled
		// to show the document fragment.
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		((BottomNavigationBar) main.findViewById(R.id.bottom_navigation_bar)).selectTab(0);
		ShadowLooper.idleMainLooper();
		return main;
	}

	public static void write(File file, int size, long modified) throws IOException {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The bytes are all zero; only the length matters, for the size sort.
			out.write(new byte[size]);
		}
		// Set after the stream closes, because writing would move the modification time again.
		file.setLastModified(modified);
	}

	/**
	 * Rows are File objects in folder view and PDFAllShowBean in all-PDF view; any other item type
	 * would throw ClassCastException here.
	 */
	public static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			names.add(item instanceof File ? ((File) item).getName() : ((com.elbenor.bean.PDFAllShowBean) item).getFileName());
		}
		return names;
	}

	private ListView folders() {
		return main.findViewById(R.id.document_show_folder_lv);
	}

	private void click(String name) {
		ListView list = folders();
		// Rows are found by name, so clicks do not depend on the order a sort produced.
		int position = names(list).indexOf(name);
		list.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * The anchor's click shows a PopupMenu; the chosen item goes straight to its listener, then
	 * the looper is idled so the action's UI update lands.
	 */
	public static void menu(View anchor, int item) {
		anchor.performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		ShadowLooper.idleMainLooper();
	}

	private String path() {
		// showtv shows the folder currently listed.
		return ((TextView) main.findViewById(R.id.showtv)).getText().toString();
	}

	@Test
	public void browseIntoAFolderAndBackUpWithTheButtonOrBack() {
		assertEquals(root.getPath(), path());
		assertTrue(names(folders()).containsAll(List.of("Books", "z.pdf")));
		// Folders starting with a dot are left out of the listing.
		assertEquals(false, names(folders()).contains(".hidden"));
		click("Books");
		assertEquals(root.getPath() + "/Books", path());
		// Sorted before comparing because only the members of the first three rows are checked
		// here, not their order.
		assertEquals(List.of("Sub", "a.pdf", "big.pdf"), names(folders()).subList(0, 3).stream().sorted().toList());
		click("Sub");
		// Back from Sub returns one level, and the on-screen back button at the root is hidden.
		main.onBackPressed();
		assertEquals(root.getPath() + "/Books", path());
		main.findViewById(R.id.document_file_back).performClick();
		assertEquals(root.getPath(), path());
		assertEquals(View.GONE, main.findViewById(R.id.document_file_back).getVisibility());
	}

	private void search(String query) throws InterruptedException {
		((EditText) main.findViewById(R.id.document_Edit_search)).setText(query);
		main.findViewById(R.id.document_Relat_search_btn).performClick();
		// The search shows a waiting dialog; this polls until it closes, for at most 10 s.
		UpdateCheck.idleWhile(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void searchFindsPdfsBelowTheFolderAndTellsOfNoHitsOrAnEmptyQuery() throws Exception {
		main.findViewById(R.id.action_search).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.document_Relat_search_all).getVisibility());
		// An empty query only toasts and opens no dialog, so the search helper is not used here.
		main.findViewById(R.id.document_Relat_search_btn).performClick();
		assertEquals("请输入需要搜索内容", ShadowToast.getTextOfLatestToast());
		// "ee" matches only deep.pdf, which lies in Books/Sub, so the search descends below the
		// folder shown.
		search("ee");
		assertEquals(List.of("deep.pdf"), names(folders()));
		search("nothing");
		assertEquals("未搜索到相关的pdf文件", ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.document_search_back).performClick();
		assertTrue(names(folders()).contains("Books"));
	}

	@Test
	public void newFolderIsCreatedAndAnEmptyNameIsRefused() {
		main.findViewById(R.id.action_new_folder).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// An empty name only toasts, leaving the dialog open for the second try.
		dialog.findViewById(R.id.newfloder_create).performClick();
		assertEquals("新建文件夹名称不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) dialog.findViewById(R.id.newfloder_name)).setText("Letters");
		dialog.findViewById(R.id.newfloder_create).performClick();
		assertEquals("文件夹：Letters 创建成功", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(root, "Letters").isDirectory());
		assertTrue(names(folders()).contains("Letters"));
	}

	@Test
	public void sortBySizeDateAndNameWithFoldersFirst() throws IOException {
		click("Books");
		View sort = main.findViewById(R.id.action_sort);
		// Folders come first, then a.pdf (100 B) before big.pdf (300 B); notes.txt is absent from
		// the full list.
		menu(sort, R.id.action_sort_size);
		assertEquals(List.of("Sub", "a.pdf", "big.pdf"), names(folders()));
		menu(sort, R.id.action_sort_date);
		assertEquals(List.of("Sub", "a.pdf", "big.pdf"), names(folders()));
		// a.pdf now has time 5000 against big.pdf's 3000; choosing the date sort again re-reads
		// the files, so a.pdf moves last.
		write(new File(root, "Books/a.pdf"), 100, 5000);
		menu(sort, R.id.action_sort_date);
		assertEquals(List.of("Sub", "big.pdf", "a.pdf"), names(folders()));
		// Renamed outside the app; entering Sub and going back relists Books so 0.pdf appears, and
		// "0" sorts before "a".
		new File(root, "Books/big.pdf").renameTo(new File(root, "Books/0.pdf"));
		click("Sub");
		main.onBackPressed();
		menu(sort, R.id.action_sort_name);
		assertEquals(List.of("Sub", "0.pdf", "a.pdf"), names(folders()));
	}

	@Test
	public void allPdfModeListsEveryPdfAndPullToRefreshScansAgain() throws Exception {
		ListView pdfs = main.findViewById(R.id.document_show_pdf_lv);
		// The PDF scan runs in the background, so this polls until the four PDFs (a, big, deep, z)
		// are listed; notes.txt is never one of them.
		menu(main.findViewById(R.id.action_sort), R.id.action_show_all_pdf);
		UpdateCheck.idleWhile(() -> pdfs.getAdapter().getCount() < 4);
		assertEquals(List.of("a.pdf", "big.pdf", "deep.pdf", "z.pdf"), names(pdfs).stream().sorted().toList());
		assertEquals(View.GONE, folders().getVisibility());
		DocumentFragment fragment = (DocumentFragment) main.getSupportFragmentManager().findFragmentById(R.id.layFrame);
		// Called as a pull to refresh would; the exact count of 4 checks that a rescan replaces
		// the rows instead of adding them to give 8.
		fragment.onRefresh();
		UpdateCheck.idleWhile(() -> pdfs.getAdapter().getCount() < 4);
		ShadowLooper.idleMainLooper();
		assertEquals(4, pdfs.getAdapter().getCount());
		menu(main.findViewById(R.id.action_sort), R.id.action_show_folder);
		assertEquals(View.VISIBLE, folders().getVisibility());
	}

	@Test
	public void aPdfClickOpensTheViewerAndAddsAReadRecord() {
		click("z.pdf");
		// The started Intent is only recorded, so the viewer class is checked by name.
		android.content.Intent viewer = shadowOf(main).getNextStartedActivity();
		assertEquals("org.melrodex.ui.viewer.ViewerActivity", viewer.getComponent().getClassName());
		assertEquals(new File(root, "z.pdf").getPath(), viewer.getData().getPath());
		// Records are read back through ListDataSave under the names the app stores them with.
		List<FileRecordBean> records = new ListDataSave(main, "power_fileRecord").getDataList("azt-FileRecordBean");
		assertEquals(new File(root, "z.pdf").getAbsolutePath(), records.get(0).getFilepath());
	}

	@Test
	public void aFolderThatCanNoLongerBeListedOpensEmpty() {
		click("Books");
		// Sub is deleted after Books was listed, so its row still exists; clicking it shows its
		// path with an empty list.
		new File(root, "Books/Sub/deep.pdf").delete();
		new File(root, "Books/Sub").delete();
		click("Sub");
		assertEquals(root.getPath() + "/Books/Sub", path());
		assertEquals(0, folders().getAdapter().getCount());
	}

	/** DocumentAllFragment in place of the tab; idles until its waiting dialog closes and returns its group list. */
	private ExpandableListView scanAll() throws InterruptedException {
		// Storage is marked mounted before the fragment scans it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// commitNow attaches the fragment at once, so the waiting dialog exists before polling.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.layFrame, new DocumentAllFragment()).commitNow();
		UpdateCheck.idleWhile(() -> ShadowDialog.getLatestDialog().isShowing());
		return main.findViewById(R.id.expandablelistview);
	}

	@Test
	public void theGroupedListShowsEachFolderWithItsPdfsAndWithNoPdfTheWaitingDialogCloses() throws Exception {
		ExpandableListAdapter groups = scanAll().getExpandableListAdapter();
		Map<String, Integer> found = new HashMap<>();
		for (int i = 0; i < groups.getGroupCount(); i++) {
			found.put(((PdfGroupBean) groups.getGroup(i)).getSpacename(), groups.getChildrenCount(i));
		}
		// Groups map folder path to PDF count: root 1 (z.pdf), Books 2, Books/Sub 1; .hidden and
		// notes.txt add nothing.
		assertEquals(Map.of(root.getPath(), 1, root.getPath() + "/Books", 2, root.getPath() + "/Books/Sub", 1), found);
		for (String pdf : new String[] { "z.pdf", "Books/a.pdf", "Books/big.pdf", "Books/Sub/deep.pdf" }) {
			new File(root, pdf).delete();
		}
		// With no PDFs left no adapter is set, and the waiting dialog must still close.
		assertEquals(null, scanAll().getExpandableListAdapter());
		assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
	}
}
