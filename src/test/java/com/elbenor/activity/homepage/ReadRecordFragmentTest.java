/*
 * Tests the read-history tab of Main. withRecords stores three FileRecordBeans through
 * ListDataSave under the names the app reads, writes each file, and only then builds Main, so the
 * fragment lists them at its start. The tests cover the stored (default) order, name and time
 * sorts, a click opening the file at its sorted position, removing one record, clearing all, and
 * the empty state.
 */
package com.elbenor.activity.homepage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elbenor.bean.FileRecordBean;
import com.elbenor.tool.ListDataSave;
import com.fenmevo.ElbeNor.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReadRecordFragmentTest {
	private File root;

	@Before
	public void freshApp() {
		// Keeps recordSortWay at its default, so the first listing follows the stored order.
		DocumentFragmentTest.resetAppState();
		root = Environment.getExternalStorageDirectory();
	}

	/** Stores records of b.pdf, a.pdf, c.pdf (in that order, c.pdf read last) and opens Main on the record tab. */
	private Main withRecords() throws Exception {
		List<FileRecordBean> records = new ArrayList<>();
		// The stored order differs from both sort orders, so each sort is told apart: default b,
		// a, c; name a, b, c; time c, b, a.
		String[][] stored = { { "b.pdf", "2024-01-02 10:00:00" }, { "a.pdf", "2024-01-01 10:00:00" }, { "c.pdf", "2024-01-03 10:00:00" } };
		for (String[] r : stored) {
			// Each record's file is written to storage at the recorded path.
			DocumentFragmentTest.write(new File(root, r[0]), 10, 1000);
			FileRecordBean bean = new FileRecordBean();
			bean.setFilepath(new File(root, r[0]).getAbsolutePath());
			bean.setRecordTime(r[1]);
			records.add(bean);
		}
		// Stored before Main is built, so the fragment finds them on creation.
		new ListDataSave(RuntimeEnvironment.getApplication(), "power_fileRecord").setDataList("azt-FileRecordBean", records);
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ShadowLooper.idleMainLooper();
		return main;
	}

	private static List<String> shown(Main main) {
		ListView list = main.findViewById(R.id.lv_read_record);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are FileRecordBeans; only the last path segment is compared.
			names.add(new File(((FileRecordBean) list.getAdapter().getItem(i)).getFilepath()).getName());
		}
		return names;
	}

	@Test
	public void recordsShowWithTimeAndSortByDefaultTimeAndName() throws Exception {
		Main main = withRecords();
		ListView list = main.findViewById(R.id.lv_read_record);
		assertEquals(List.of("b.pdf", "a.pdf", "c.pdf"), shown(main));
		// getView renders row 0 so its time text can be read; it must show that record's stored
		// time string unchanged.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("2024-01-02 10:00:00", ((TextView) row.findViewById(R.id.file_time)).getText().toString());
		View sort = main.findViewById(R.id.read_record_sort);
		DocumentFragmentTest.menu(sort, R.id.record_sort_name);
		assertEquals(List.of("a.pdf", "b.pdf", "c.pdf"), shown(main));
		DocumentFragmentTest.menu(sort, R.id.record_sort_time);
		// The time sort lists the latest stored time first.
		assertEquals(List.of("c.pdf", "b.pdf", "a.pdf"), shown(main));
		DocumentFragmentTest.menu(sort, R.id.record_sort_defaul);
		assertEquals(List.of("b.pdf", "a.pdf", "c.pdf"), shown(main));
	}

	@Test
	public void aClickOnTheSortedListOpensThatFile() throws Exception {
		Main main = withRecords();
		DocumentFragmentTest.menu(main.findViewById(R.id.read_record_sort), R.id.record_sort_time);
		ListView list = main.findViewById(R.id.lv_read_record);
		// Row 0 after the time sort is c.pdf, so the click must use the sorted list rather than
		// the stored order.
		list.performItemClick(null, 0, 0);
		assertEquals(new File(root, "c.pdf").getPath(), shadowOf(main).getNextStartedActivity().getData().getPath());
	}

	@Test
	public void removeOneThenClearAllThenTheNextClearSaysTheHistoryIsEmpty() throws Exception {
		Main main = withRecords();
		ListView list = main.findViewById(R.id.lv_read_record);
		// Row 0 in default order is b.pdf; removal must drop it from the list and from the stored
		// records.
		DocumentFragmentTest.menu(list.getAdapter().getView(0, null, list).findViewById(R.id.file_more), R.id.file_record_more_remove);
		assertEquals(List.of("a.pdf", "c.pdf"), shown(main));
		assertEquals(2, new ListDataSave(main, "power_fileRecord").getDataList("azt-FileRecordBean").size());

		main.findViewById(R.id.clear_read_record).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认清除全部记录吗？", shadowOf(ask).getMessage().toString());
		// The test presses the negative button and then expects the empty view, so clearing is
		// tied to that button.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, main.findViewById(R.id.read_record_relat).getVisibility());
		assertEquals(View.GONE, list.getVisibility());
		// With no history left, the clear button shows a different message instead of the
		// question.
		main.findViewById(R.id.clear_read_record).performClick();
		assertEquals("本地已无浏览记录", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void theSortMenuWorksWhileTheHistoryIsEmpty() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, main.findViewById(R.id.read_record_relat).getVisibility());
		// Sorting an empty history must leave the empty view showing.
		DocumentFragmentTest.menu(main.findViewById(R.id.read_record_sort), R.id.record_sort_time);
		DocumentFragmentTest.menu(main.findViewById(R.id.read_record_sort), R.id.record_sort_defaul);
		assertEquals(View.VISIBLE, main.findViewById(R.id.read_record_relat).getVisibility());
	}
}
