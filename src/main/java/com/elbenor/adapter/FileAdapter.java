/*
 * The sort choice lives in the static AnySignApp.sortWay, so every adapter shares it and it
 * outlasts folder changes. notifyDataSetChanged re-sorts before each refresh. Row views are
 * recycled through FileRecordAdapt.ViewHolder. Each row's more button carries its position as a
 * tag, so the popup menu resolves the file only when it is clicked. Moving takes two steps across
 * menus: the static moveFile holds the picked file until a later row's confirm item.
 */
package com.elbenor.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.fenmevo.ElbeNor.R;
import com.elbenor.tool.FileTool;
import com.elbenor.tool.ToastTool;
import com.elbenor.tool.document.SortByFolderAndDate;
import com.elbenor.tool.document.SortByFolderAndName;
import com.elbenor.tool.document.SortByFolderAndSize;
import com.elbenor.view.dialog.DocumentShowDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.melrodex.AnySignApp;
import org.melrodex.pdfdroid.analysis.FileUtils;

/**
 * Rows of the folder list of DocumentFragment (row layout list_file_cell). The list is sorted in
 * place, so the caller's list, which item clicks index, stays in the order shown. Each row's menu
 * renames, deletes, shares or moves its file; FleshDataListener hears of every change on disk.
 */
public class FileAdapter extends BaseAdapter {
	/**
	 * Values of AnySignApp.sortWay that notifyDataSetChanged maps to a comparator.
	 */
	public static final int SORT_NAME = 1;
	public static final int SORT_SIZE = 5;
	public static final int SORT_DATE = 9;

	/** The file or folder picked with "移动", waiting for "移动到这里"; kept while folders change. */
	private static File moveFile;

	private Context context;
	/**
	 * The caller's own list, reordered in place by each sort, so positions index it in display
	 * order.
	 */
	private ArrayList<File> fileList;
	private FleshDataListener mfleshDataListener;

	public FileAdapter(Context context, ArrayList<File> fileList) {
		this.context = context;
		this.fileList = fileList;
	}

	/** 1 name, 5 size, 9 date, folders first; other codes keep the listing order. */
	public void setSortWay(int sortWay) {
		// Takes effect only at the next notifyDataSetChanged; nothing is re-sorted here.
		AnySignApp.sortWay = sortWay;
	}

	public File[] setfiledata(ArrayList<File> fileList) {
		this.fileList = fileList;
		// Sorting happens inside this call, so the array returned below is already in display
		// order.
		notifyDataSetChanged();
		return setfiledata();
	}

	public File[] setfiledata() {
		// A new array each time; later changes to the list do not show in it.
		return fileList.toArray(new File[0]);
	}

	public void setmfleshDataListener(FleshDataListener fleshDataListener) {
		this.mfleshDataListener = fleshDataListener;
	}

	@Override
	public void notifyDataSetChanged() {
		Comparator<File> comparator = null;
		if (AnySignApp.sortWay == SORT_NAME) {
			comparator = new SortByFolderAndName(true, true);
		} else if (AnySignApp.sortWay == SORT_SIZE) {
			comparator = new SortByFolderAndSize(true, true);
		} else if (AnySignApp.sortWay == SORT_DATE) {
			// With (true, true), folders come first and older files before newer, e.g. a file
			// modified at 100 ms precedes one at 200 ms.
			comparator = new SortByFolderAndDate(true, true);
		}
		if (comparator != null) {
			// Collections.sort is stable, so entries that compare equal keep their previous
			// relative order.
			Collections.sort(fileList, comparator);
		}
		// Called after the sort so the ListView redraws in the new order.
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return fileList.size();
	}

	@Override
	public Object getItem(int position) {
		return fileList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileRecordAdapt.ViewHolder holder;
		if (convertView == null) {
			// With a null root, the cell layout's own layout_ attributes are not applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.list_file_cell, null);
			holder = new FileRecordAdapt.ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (FileRecordAdapt.ViewHolder) convertView.getTag();
		}
		File file = fileList.get(position);
		if (file.isDirectory()) {
			holder.fileImage.setImageResource(R.drawable.folder);
			holder.fileSize.setText("文件夹");
		} else {
			holder.fileImage.setImageResource(R.drawable.file_pdf);
			holder.fileSize.setText(FileTool.generateSize(file));
		}
		holder.fileName.setText(file.getName());
		// A missing file has lastModified 0 and so shows the epoch in the device's time zone.
		holder.fileTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(file.lastModified())));
		// The row view is recycled, so the position tag is rewritten on every bind.
		holder.filemore.setTag(position);
		// A new listener on each bind; its file field is set only when the menu opens.
		holder.filemore.setOnClickListener(new FileListItemListener());
		return convertView;
	}

	public class FileListItemListener implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
		File file;

		@Override
		public void onClick(View v) {
			// Reads the tag at click time, so it matches the row as it was last bound.
			file = fileList.get((Integer) v.getTag());
			PopupMenu popup = new PopupMenu(context, v);
			popup.inflate(R.menu.file_list_popup_menu);
			Menu menu = popup.getMenu();
			// Exactly one of the two move items shows: 移动 while nothing is picked, 移动到这里 while a
			// file waits.
			menu.findItem(R.id.more_move).setVisible(moveFile == null);
			menu.findItem(R.id.more_move_confirm).setVisible(moveFile != null);
			popup.setOnMenuItemClickListener(this);
			popup.show();
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch (item.getItemId()) {
			case R.id.more_rename:
				doRename();
				break;
			case R.id.more_remove:
				// Deletion runs only on 确定; the null cancel listener makes 取消 just close the
				// dialog.
				DocumentShowDialog.judgeAlertDialog(context, "提醒", "你确认删除" + file.getName() + "吗(不可逆)?",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								FileUtils.deleteDir(file);
								ToastTool.showToast(context, file.getName() + " 删除成功");
								flesh();
							}
						}, null);
				break;
			case R.id.more_share:
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("application/pdf");
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
				context.startActivity(Intent.createChooser(shareIntent, "分享"));
				break;
			case R.id.more_move:
				moveFile = file;
				ToastTool.showToast(context, "已选择" + file.getName() + "，在目标位置选择“移动到这里”");
				break;
			case R.id.more_move_confirm:
				// Into the row's folder, or beside the row's file.
				File target = new File(file.isDirectory() ? file : file.getParentFile(), moveFile.getName());
				// An existing target name is refused before renameTo runs, so nothing is
				// overwritten.
				boolean moved = !target.exists() && moveFile.renameTo(target);
				ToastTool.showToast(context, moved ? moveFile.getName() + " 移动成功" : moveFile.getName() + " 移动失败");
				// Cleared whether the move succeeded or failed, so the menu offers 移动 again.
				moveFile = null;
				flesh();
				break;
			}
			return true;
		}

		/**
		 * The new name stays in the same folder; it is trimmed and must be non-empty and unused.
		 */
		private void doRename() {
			final EditText edit = new EditText(context);
			edit.setSingleLine(true);
			edit.setText(file.getName());
			new AlertDialog.Builder(context).setTitle("重命名").setView(edit)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String name = edit.getText().toString().trim();
							File renamed = new File(file.getParentFile(), name);
							// Checks short-circuit, so renameTo runs only for a free, non-empty
							// name; e.g. "  " trims to "" and fails at once.
							if (!name.isEmpty() && !renamed.exists() && file.renameTo(renamed)) {
								ToastTool.showToast(context, "重命名成功");
								flesh();
							} else {
								ToastTool.showToast(context, "重命名失败");
							}
						}
					}).setNegativeButton("取消", null).show();
		}
	}

	/**
	 * Passes the current list, whose File objects still hold the old paths, so the listener has to
	 * list the folder again.
	 */
	private void flesh() {
		if (mfleshDataListener != null) {
			mfleshDataListener.fleshDataListener(fileList);
		}
	}

	/** Told after a row's file was deleted, renamed or moved, so the folder is listed again. */
	public interface FleshDataListener {
		void fleshDataListener(ArrayList<File> data);
	}
}
