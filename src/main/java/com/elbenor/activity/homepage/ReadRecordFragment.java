/*
 * Shows the stored reading history as a list with sort and clear controls. Records are loaded from
 * ListDataSave on every resume, sorted by the app-wide sort setting when it is time or name, and
 * handed to FileRecordAdapt; an empty store shows a prompt panel instead. Tapping a record that
 * still exists as a file rewrites its timestamp in the store and opens the file through
 * JarOpenPDFSignInface. dataSave is first set in initList, so the clear action relies on onResume
 * having run.
 */
package com.elbenor.activity.homepage;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;

import com.fenmevo.ElbeNor.R;
import com.elbenor.adapter.FileRecordAdapt;
import com.elbenor.bean.FileRecordBean;
import com.elbenor.tool.ListDataSave;
import com.elbenor.tool.document.RecordSortFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.melrodex.AnySignApp;
import org.melrodex.openApp.service.JarOpenPDFSignInface;

public class ReadRecordFragment extends Fragment implements View.OnClickListener {
	private RelativeLayout recordSort;
	private RelativeLayout clearAllRelat;
	private ListView readRecordLv;
	private RelativeLayout promptRelat;
	private List<FileRecordBean> listBean;
	private FileRecordAdapt fileAdapter ;
	ListDataSave dataSave;
	/**
	 * The argument is ignored; every call returns a plain instance with no arguments bundle.
	 */
	public static ReadRecordFragment newInstance(String s) {
		return new ReadRecordFragment();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.main_signture_frame, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();

	}

	/**
	 * Views are found through the activity rather than the inflated view. This works only once
	 * this fragment's layout is in the activity's hierarchy, hence the call from
	 * onActivityCreated.
	 */
	private void initView() {
		recordSort = (RelativeLayout) getActivity().findViewById(R.id.read_record_sort);
		clearAllRelat =(RelativeLayout) getActivity().findViewById(R.id.clear_read_record);

		readRecordLv = (ListView) getActivity().findViewById(R.id.lv_read_record);
		promptRelat = (RelativeLayout) getActivity().findViewById(R.id.read_record_relat);
		recordSort.setOnClickListener(this);
		clearAllRelat.setOnClickListener(this);
	}

	/**
	 * Runs from onResume, so returning from the viewer or another tab rebuilds the list from
	 * storage. The adapter also receives the prompt panel and the list view. On an empty list the
	 * adapter is created but not attached, and no item click listener is set.
	 */
	private void initList(){
		dataSave = new ListDataSave(getActivity(), "power_fileRecord");
		listBean = dataSave.getDataList("azt-FileRecordBean");
		fileAdapter = new FileRecordAdapt(getActivity(), listBean,promptRelat,
				readRecordLv);
		if (listBean.size() == 0) {
			readRecordLv.setVisibility(View.GONE);
			promptRelat.setVisibility(View.VISIBLE);
		} else {
			readRecordLv.setVisibility(View.VISIBLE);
			promptRelat.setVisibility(View.GONE);

			// 按全局保存的排序方式排序
			if(AnySignApp.recordSortWay==RecordSortFactory.TIME||AnySignApp.recordSortWay==RecordSortFactory.NAME){
				// Only time or name trigger a sort here; any other stored way, such as the
				// default, leaves records in their saved order.
				Collections.sort(listBean ,RecordSortFactory.getRecordComparator(AnySignApp.recordSortWay));
			}

			readRecordLv.setAdapter(fileAdapter);
			// 最近记录点击事件
			readRecordLv.setOnItemClickListener(new FileRecordItemClickListener());
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		initList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.read_record_sort:
				PopupMenu popup = new PopupMenu(getActivity(), v);
				MenuInflater inflater = popup.getMenuInflater();
				inflater.inflate(R.menu.record_sort_menu, popup.getMenu());
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// 默认排序：sortWay= 3时
						switch (item.getItemId()) {
							// The default option reloads the saved, unsorted order and pushes it
							// into the adapter. The time and name options only change the
							// adapter's sort way and redraw, without reloading.
							case R.id.record_sort_defaul:
								fileAdapter.setSortWay(RecordSortFactory.DEFAULT);
								dataSave = new ListDataSave(getActivity(), "power_fileRecord");
								listBean = dataSave.getDataList("azt-FileRecordBean");
								fileAdapter.refreshData(listBean);
								fileAdapter.notifyDataSetChanged();
								break;
							// 最近阅读
							case R.id.record_sort_time:
								fileAdapter.setSortWay(RecordSortFactory.TIME);
								fileAdapter.notifyDataSetChanged();
								break;
							// 名称排序
							case R.id.record_sort_name:
								fileAdapter.setSortWay(RecordSortFactory.NAME);
								fileAdapter.notifyDataSetChanged();
								break;
							default:
								break;
						}

						return true;
					}
				});
				popup.show();
				break;
			case R.id.clear_read_record://清空阅读记录
				// Reloads from storage to choose between a confirmation and a notice that nothing
				// is stored.
				listBean = dataSave.getDataList("azt-FileRecordBean");
				if (listBean.size() > 0) {
					// The confirm action sits on the negative button and cancel on the positive
					// one. Confirming deletes the store and swaps the list for the prompt; the
					// adapter's rows are not touched.
					new AlertDialog.Builder(getActivity())
							.setTitle("提示")
							.setMessage("确认清除全部记录吗？")
							.setNegativeButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
															int which) {
											dataSave.deletData();
											readRecordLv.setVisibility(View.GONE);
											promptRelat
													.setVisibility(View.VISIBLE);
										}
									})
							.setPositiveButton("取消", null).show();

				} else {
					// With no records, confirming the notice still deletes the store and shows the
					// prompt, the same end state as the branch above.
					new AlertDialog.Builder(getActivity())
							.setTitle("提示").setMessage("本地已无浏览记录")
							.setNegativeButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											dataSave.deletData();
											readRecordLv
													.setVisibility(View.GONE);
											promptRelat
													.setVisibility(View.VISIBLE);
										}
									})
							.setPositiveButton("取消", null).show();
				}
				break;
			default:
				break;
		}
	}
	// 点击事件
	class FileRecordItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			// Reloads the stored records; position indexes the list shown, which may be sorted.
			listBean = dataSave.getDataList("azt-FileRecordBean");
			File file = new File(((FileRecordBean) fileAdapter.getItem(position)).getFilepath());
			// A path that no longer names a regular file, such as a deleted document, is ignored:
			// the record is not updated and no viewer opens.
			if (file.isFile()) {
				recordfile(file);
				JarOpenPDFSignInface openPDFSign = new JarOpenPDFSignInface(
						getActivity());
				openPDFSign.pdfSingAPPInface(file.getAbsoluteFile().toString(),null ,null);
			}
		}

		// 点击文件记录：该文件已存在列表中，则修改文件对应时间记录点击时间
		private void recordfile(File selectedFile) {
			// Rebuilds the list in stored order. Every entry whose path equals the file's absolute
			// path is replaced by a new bean holding only that path and the current time in
			// yyyy-MM-dd HH:mm:ss form; other entries are kept as they are. If listBean is null,
			// an empty list is saved.
			List<FileRecordBean> beanlist = new ArrayList<FileRecordBean>();
			if (listBean != null) {
				for (FileRecordBean filebean : listBean) {
					if (!filebean.getFilepath().equals(
							selectedFile.getAbsoluteFile().toString())) {
						beanlist.add(filebean);

					} else {
						FileRecordBean newbean = new FileRecordBean();
						newbean.setFilepath(selectedFile.getAbsolutePath());
						SimpleDateFormat formatter = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						Date date = new Date(System.currentTimeMillis());
						String recordTime = formatter.format(date);
						newbean.setRecordTime(recordTime);
						beanlist.add(newbean);
					}

				}
			}

			// The rewritten list replaces both the stored list and the adapter's data, so the new
			// time shows without waiting for onResume.
			dataSave.setDataList("azt-FileRecordBean", beanlist);
			fileAdapter.refreshData(beanlist);
		}
	}
}
