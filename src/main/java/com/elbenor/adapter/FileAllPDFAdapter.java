/*
 * Backs a list of PDF entries grouped by parent folder, where each row offers rename, remove and
 * share through a popup menu. getView binds each bean to a recycled row through ViewHolder. It
 * hides the folder header when the previous entry has the same parent path, so the list needs to
 * be ordered by folder for each folder to get one header. The more button carries its row position
 * in its tag, and the click listener reads that position for the later menu action. Rename swaps
 * in the dialog's list and passes it to the registered listener. Remove deletes the file on disk,
 * drops the bean from the list, and prunes the saved file records.
 */
package com.elbenor.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fenmevo.ElbeNor.R;
import com.elbenor.bean.FileRecordBean;
import com.elbenor.bean.PDFAllShowBean;
import com.elbenor.tool.ListDataSave;
import com.elbenor.tool.ToastTool;
import com.elbenor.view.RenameFileDialog;
import com.elbenor.view.dialog.DocumentShowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.melrodex.pdfdroid.analysis.FileUtils;

public class FileAllPDFAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Replaced by the stored record list on each deletion.
	 */
	List<FileRecordBean> listBean = new ArrayList<FileRecordBean>();
	/**
	 * Record store whose file list is read and written under the key "azt-FileRecordBean".
	 */
	ListDataSave dataSave;
	private List<PDFAllShowBean> ofdFiles;
	/**
	 * Called with the new list after a successful rename, so set it before a rename can complete.
	 */
	FleshAllPdfDataListener mfleshAllPdfDataListener;
	
	public FileAllPDFAdapter(Context context, List<PDFAllShowBean> ofdFiles) {
		this.ofdFiles = ofdFiles;
		this.context = context;
		dataSave=new ListDataSave(this.context,
				"power_fileRecord");
	}
	
	
	/**
	 * Keeps the caller's list reference without copying it, so later removals change that same
	 * list.
	 */
	public void setData(List<PDFAllShowBean> ofdFiles) {
		this.ofdFiles = ofdFiles;
		notifyDataSetChanged();
	}
	
	
	@Override
	public int getCount() {
		return ofdFiles.size();
	}

	@Override
	public Object getItem(int position) {
		return ofdFiles.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift when an earlier item is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_all_pdf_file_cell, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PDFAllShowBean bean = ofdFiles.get(position);

		// Rows are recycled, so the tag is reset on every bind to point at the row now shown.
		holder.filemore.setTag(position);

		holder.fileName.setText(bean.getFileName());
		holder.fileTime.setText(bean.getFileCreatTime());
		holder.fileParentPath.setText(bean.getFileParentPath());
		holder.fileSize.setText(bean.getFileSize());

		// The listener takes its position from the tag at click time, not from this bind.
		holder.filemore.setOnClickListener(new FileListItemListender());
		
		// Show the parent folder header only on the first item of each folder group
		if(position!=0){
			PDFAllShowBean beanLast = ofdFiles.get(position-1);
			if(beanLast.getFileParentPath().equals(bean.getFileParentPath())){
				holder.fileParentPathLin.setVisibility(View.GONE);
			}else{
				holder.fileParentPathLin.setVisibility(View.VISIBLE);
			}
		}else{
			holder.fileParentPathLin.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	public static class ViewHolder {
		LinearLayout fileParentPathLin;
		TextView fileParentPath;
		TextView fileName;
		TextView fileSize;
		TextView fileTime;
		ImageButton filemore;

		public ViewHolder(View root) {
			fileParentPathLin = (LinearLayout) root.findViewById(R.id.ofd_file_parent_path_lin);
			fileParentPath = (TextView) root.findViewById(R.id.ofd_file_parent_path);
			fileName = (TextView) root.findViewById(R.id.ofd_file_name);
			fileSize = (TextView) root.findViewById(R.id.ofd_file_size);
			fileTime = (TextView) root.findViewById(R.id.ofd_file_time);
			filemore = (ImageButton) root.findViewById(R.id.ofd_file_more);
		}

	}

	public class FileListItemListender
			implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
		/**
		 * Set in onClick and read later by the menu actions of the same popup.
		 */
		Integer position;

		@Override
		public void onClick(View v) {
			position = (Integer) v.getTag();
			PopupMenu popup = new PopupMenu(context, v);
			popup.inflate(R.menu.file_list_popup_menu);
			// Turns the button back from 180 to 0 degrees when the menu closes by any route.
			popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
				@Override
				public void onDismiss(PopupMenu menu) {
					RotateAnimation rotateAnimation = new RotateAnimation(180f, 0f,
							RotateAnimation.RELATIVE_TO_SELF, 0.5f,
							RotateAnimation.RELATIVE_TO_SELF, 0.5f);
					rotateAnimation.setDuration(200);
					rotateAnimation.setFillAfter(true);
					v.startAnimation(rotateAnimation);
				}
			});
			// The shared menu resource also holds move entries, and they are hidden in this list.
			popup.getMenu().findItem(R.id.more_move).setVisible(false);
			popup.getMenu().findItem(R.id.more_move_confirm).setVisible(false);
			popup.setOnMenuItemClickListener(this);
			// Pivots of 0.5 relative to itself rotate the button about its center. fillAfter keeps
			// it turned while the menu is open.
			RotateAnimation rotateAnimation = new RotateAnimation(0f, 180f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setDuration(200);
			rotateAnimation.setFillAfter(true);
			v.startAnimation(rotateAnimation);
			popup.show();
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			switch (item.getItemId()) {
			case R.id.more_rename:
				doRename();
				break;
			case R.id.more_remove:
				doRemove();
				break;
			case R.id.more_share:
				doShare();
				break;
			}
			// Returns true for any item, including ids that match no case.
			return true;
		}

		private void doRename() {
			final RenameFileDialog renameFileDialog = new RenameFileDialog(context,
					ofdFiles, position, true);
			renameFileDialog
					.setAllOFDFileRenameListener(new RenameFileDialog.OnAllOFDFileRenameListener() {
						@Override
						public void onAllOFDFileRenamed(boolean success,
														List<PDFAllShowBean> renamedFiles) {
							if (success) {
								// The adapter adopts the dialog's list in place of its own.
								ofdFiles = renamedFiles;
								notifyDataSetChanged();
								mfleshAllPdfDataListener.fleshAllPdfDataListener(ofdFiles);
								ToastTool.showToast(context, "重命名成功");
							} else {
								ToastTool.showToast(context, "重命名失败");
							}
						}
					});
			renameFileDialog.show();
		}

		private void doShare() {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("application/Ofd");
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(
					new File(ofdFiles.get(position).getFilePath())));
			context.startActivity(Intent.createChooser(shareIntent, "分享"));
		}

		private void doRemove() {
			// The bean is captured before the dialog opens, and the confirm handler removes it by
			// object, not by index.
			PDFAllShowBean file = ofdFiles.get(position);
			DocumentShowDialog.judgeAlertDialog(context, "提醒",
					"你确认删除" + file.getFileName() + "吗(不可逆)?",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Order: delete on disk, drop the bean, redraw, then prune the records
							// for the same path.
							FileUtils.deleteDir(new File(file.getFilePath()));
							ofdFiles.remove(file);
							notifyDataSetChanged();
							deleteRecordfile(new File(file.getFilePath()));
							ToastTool.showToast(context, file.getFileName() + " 删除成功");
						}
					}, null);
		}

		private void deleteRecordfile(File f) {
	        List<FileRecordBean> listTempBean=new ArrayList<FileRecordBean>();
			// Reloads the stored records on every deletion.
			listBean = dataSave.getDataList("azt-FileRecordBean");
			if (listBean != null) {
                Boolean isHave=false;
                for (final FileRecordBean bean : listBean) {
                    String path = bean.getFilepath();
					// Compares against the absolute path string of f, keeping every record that
					// doesn't match.
					if (path
							.equals(f.getAbsoluteFile().toString())) { // 删除数据里面的 pdf文件
						isHave=true;
					}else {
                        listTempBean.add(bean);
                    }
				}
				// Example: records [X] with X deleted clears the whole store. Records [X, Y] save
				// [Y]. If no record matches, the same list is written back.
				if (isHave&&listTempBean.size()==0) {
					dataSave.deletData();
				} else {
					dataSave.setDataList("azt-FileRecordBean", listTempBean);
				}
			}
		}
		
	}
	
	/**
	 * Implemented by the owner to receive the list after a rename.
	 */
	public interface FleshAllPdfDataListener{
		void fleshAllPdfDataListener(List<PDFAllShowBean> ofdFiles);
	}
	
	public void setmfleshAllPdfDataListener(FleshAllPdfDataListener fleshAllPdfDataListener){
		this.mfleshAllPdfDataListener=fleshAllPdfDataListener;
	}


	
}
