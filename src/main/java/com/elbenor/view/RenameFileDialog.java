package com.elbenor.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.elbenor.bean.PDFAllShowBean;

import java.io.File;
import java.util.List;

/**
 * Renames the file of one row of the all-PDF list on disk and in the list, then tells the listener.
 */
public class RenameFileDialog {
	private static final String SUFFIX = ".pdf";
	private Context context;
	private List<PDFAllShowBean> files;
	private int position;
	/** True: only the name before ".pdf" is edited and the suffix is kept. */
	private boolean keepSuffix;
	private OnAllOFDFileRenameListener listener;

	public RenameFileDialog(Context context, List<PDFAllShowBean> files, int position, boolean keepSuffix) {
		this.context = context;
		this.files = files;
		this.position = position;
		this.keepSuffix = keepSuffix;
	}

	public void setAllOFDFileRenameListener(OnAllOFDFileRenameListener listener) {
		this.listener = listener;
	}

	public void show() {
		String name = files.get(position).getFileName();
		final boolean suffixKept = keepSuffix && name.toLowerCase().endsWith(SUFFIX);
		final String suffix = suffixKept ? name.substring(name.length() - SUFFIX.length()) : "";
		final EditText edit = new EditText(context);
		edit.setSingleLine(true);
		edit.setText(name.substring(0, name.length() - suffix.length()));
		new AlertDialog.Builder(context).setTitle("重命名").setView(edit)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						rename(edit.getText().toString().trim(), suffix);
					}
				}).setNegativeButton("取消", null).show();
	}

	/** A blank name, a name that is taken or a refused rename leave the file as it was. */
	private void rename(String newName, String suffix) {
		PDFAllShowBean bean = files.get(position);
		File old = new File(bean.getFilePath());
		File renamed = new File(old.getParentFile(), newName + suffix);
		boolean success = !newName.isEmpty() && !renamed.exists() && old.renameTo(renamed);
		if (success) {
			bean.setFileName(renamed.getName());
			bean.setFilePath(renamed.getAbsolutePath());
		}
		if (listener != null) {
			listener.onAllOFDFileRenamed(success, files);
		}
	}

	public interface OnAllOFDFileRenameListener {
		void onAllOFDFileRenamed(boolean success, List<PDFAllShowBean> list);
	}
}
