/*
 * Backs a ListView of file records. Each row gets a folder or PDF icon, the file name, a size text
 * and the stored record time, all read from the record's path each time the row is bound. Each
 * row's "more" button carries its position as its tag. Tapping it opens a popup menu whose remove
 * item rewrites the records kept through ListDataSave without that path, then either shows the
 * shorter list or, when none remain, clears storage and shows the empty layout.
 * notifyDataSetChanged is overridden so every refresh first sorts the list in place by
 * AnySignApp.recordSortWay.
 */
package com.elbenor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmevo.ElbeNor.R;
import com.elbenor.bean.FileRecordBean;
import com.elbenor.tool.FileTool;
import com.elbenor.tool.ListDataSave;
import com.elbenor.tool.document.RecordSortFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.melrodex.AnySignApp;

public class FileRecordAdapt extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * The rows shown, held by reference, so sort() reorders the caller's own list; refreshData and
	 * the remove action replace it.
	 */
	List<FileRecordBean> recordBeans;
	Context context;
	/**
	 * getView replaces this with a new instance on every bind, so each row button gets its own
	 * listener holding its own last-clicked position.
	 */
	FileRecordListItemListender fileRecordItemListener;
	/**
	 * Filled only while a remove runs, from the list stored under "azt-FileRecordBean".
	 */
	private List<FileRecordBean> listBean;
	ListDataSave dataSave;
	/**
	 * Made visible, with lv hidden, once the last stored record is removed.
	 */
	private RelativeLayout emptyrelat;
	ListView lv;
	
	public  FileRecordAdapt(Context context,List<FileRecordBean> recordBeans,RelativeLayout emptyrelat,ListView lv) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		this.recordBeans = recordBeans;
		fileRecordItemListener = new FileRecordListItemListender();
		this.emptyrelat=emptyrelat;
		this.lv=lv;
	}
	
	
	@Override
	public int getCount() {
		return recordBeans.size();
	}
	
	@Override
	public Object getItem(int position) {
		return recordBeans.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The record path is wrapped in a File, so the icon, size and name reflect the filesystem
		// at bind time rather than values stored in the bean.
		File file = new File(recordBeans.get(position).getFilepath());
		ViewHolder holder;
		fileRecordItemListener = new FileRecordListItemListender();
		
		// A recycled row reuses the ViewHolder saved in its tag and skips the findViewById
		// lookups; a new row is inflated without a parent.
		if (convertView==null) {
			convertView = mInflater.inflate(R.layout.list_file_cell, null);	
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (file.isDirectory()) {
			holder.fileImage.setImageResource(R.drawable.folder);
			holder.fileSize.setText("文件夹");
		}else{
			holder.fileImage.setImageResource(R.drawable.file_pdf);
			// generateSize returns null when the path is not an existing regular file.
			holder.fileSize.setText(FileTool.generateSize(file));
		}
		// The position must be stored on every bind, because a recycled button would otherwise
		// keep the position of the row it showed before.
		holder.filemore.setTag(position);
		holder.fileName.setText(file.getName());
		holder.fileTime.setText(recordBeans.get(position).recordTime);
		holder.filemore.setOnClickListener(fileRecordItemListener);
 
		return convertView;
	}
	
	/**
	 * Goes through the overridden notifyDataSetChanged, so the new list is sorted in place before
	 * the ListView redraws.
	 */
	public void refreshData(ArrayList<FileRecordBean> recordBeans){
		this.recordBeans = recordBeans;
		notifyDataSetChanged();
	}
	public void refreshData(List<FileRecordBean> recordBeans){
		this.recordBeans = recordBeans;
		notifyDataSetChanged();
	}
	/**
	 * Only stores the mode app-wide; the list is reordered at the next notifyDataSetChanged.
	 */
	public void setSortWay(int recordSortWay) {
		AnySignApp.recordSortWay = recordSortWay;
	}
	
	public static class ViewHolder{
		ImageView fileImage;
		TextView fileName;
		TextView fileSize;
		TextView fileTime;
		ImageButton filemore;
		
		public ViewHolder(View view){
			fileImage = (ImageView) view.findViewById(R.id.file_image);
			fileName = (TextView) view.findViewById(R.id.file_name);
			fileSize = (TextView) view.findViewById(R.id.file_size);
			fileTime = (TextView) view.findViewById(R.id.file_time);
			filemore = (ImageButton) view.findViewById(R.id.file_more);
		}
	}
	
	public void sort(){
		// Only TIME and NAME lead to a sort; any other value keeps the current order.
		if(AnySignApp.recordSortWay == RecordSortFactory.TIME || AnySignApp.recordSortWay == RecordSortFactory.NAME){
			Comparator cmptor = RecordSortFactory.getRecordComparator(AnySignApp.recordSortWay);
			Collections.sort(recordBeans, cmptor);
		}
	}
	
	
	/**
	 * Serves as both the row button's click listener and the popup's item listener; position holds
	 * the row from the latest click and is read by onMenuItemClick.
	 */
	public class FileRecordListItemListender implements View.OnClickListener,PopupMenu.OnMenuItemClickListener{
		Integer position;
		@Override
		public void onClick(final View v) {
			position = (Integer)v.getTag();
			PopupMenu menu = new PopupMenu(context, v);
			menu.inflate(R.menu.file_record_menu);
			// The button turns 0→180 degrees about its centre when the menu opens and 180→0 when
			// it closes. fillAfter keeps each end angle, so the arrow stays flipped while the menu
			// is open.
			menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
				@Override
				public void onDismiss(PopupMenu menu) {
					RotateAnimation rotateAnimation2 = new RotateAnimation(180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,RotateAnimation.RELATIVE_TO_SELF, 0.5f);
					rotateAnimation2.setDuration(200);
					rotateAnimation2.setFillAfter(true);
					v.startAnimation(rotateAnimation2);
				}
			});
			menu.setOnMenuItemClickListener(this);
			RotateAnimation rotateAnimation = new RotateAnimation(0, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,RotateAnimation.RELATIVE_TO_SELF, 0.5f);
			rotateAnimation.setDuration(200);
			rotateAnimation.setFillAfter(true);
			v.startAnimation(rotateAnimation);
			menu.show();
			
		}

		@Override
		public boolean onMenuItemClick(MenuItem menuItem) {
			switch (menuItem.getItemId()) {
			case R.id.file_record_more_remove:
				// Works on the stored list, not on the adapter's list, so the tapped path is
				// matched against what was last persisted.
				dataSave = new ListDataSave(context, "power_fileRecord");
				listBean = dataSave.getDataList("azt-FileRecordBean");
				ArrayList<FileRecordBean> recordBeans = new ArrayList<>();
				if (listBean != null) {
					Boolean isremove = false;
					for (FileRecordBean fileRecordBean : listBean) {
						// Every stored record with the tapped path is dropped, so duplicate
						// entries for one file all go together.
						if (!fileRecordBean.getFilepath().equals(FileRecordAdapt.this.recordBeans.get(position).getFilepath().toString())) {
							recordBeans.add(fileRecordBean);
						}else{
							isremove = true;
						}

					}
					// If the stored list was empty, the else branch runs with an empty list:
					// setDataList writes nothing and the adapter shows no rows.
					if (recordBeans.size() == 0&&isremove) {
						dataSave.deletData();
						emptyrelat.setVisibility(View.VISIBLE);
						lv.setVisibility(View.GONE);

					}else{
						// setDataList clears the whole preference file before writing, then the
						// filtered list becomes the shown list and is re-sorted.
						dataSave.setDataList("azt-FileRecordBean", recordBeans);
						FileRecordAdapt.this.recordBeans = recordBeans;
						FileRecordAdapt.this.notifyDataSetChanged();
					}
				}

				break;
			default:
				break;
			}
			// False tells PopupMenu the click was not consumed here.
			return false;
		}
		
		
	}

	/**
	 * Sorting here covers every refresh path, including refreshData and the remove action, before
	 * the base class tells the ListView to redraw.
	 */
	@Override
	public void notifyDataSetChanged() {
		sort();
		super.notifyDataSetChanged();
	}
}
