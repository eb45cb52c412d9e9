/*
 * Lists the PDF files found on external storage in two views the user can switch between: an
 * expandable list that groups PDFs by their parent directory, and a plain folder browser.
 * onActivityCreated binds the views and starts a background thread. That thread walks the storage
 * tree depth-first, fills pdfGroupList through addgroup and addchild, then posts to
 * messageHandler. On WAIT_OK the handler wires the expandable list's adapter and listeners, then
 * calls initListView to open the browser at the first group's directory. Action buttons revealed
 * in a child row are tracked in popupLinear and popupLinear1, so hidePopup can reset them on the
 * next click or scroll.
 */
package com.elbenor.activity.homepage;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmevo.ElbeNor.R;
import com.elbenor.bean.PdfFileBean;
import com.elbenor.bean.PdfGroupBean;
import com.elbenor.tool.document.GetFilesUtils;
import com.elbenor.view.CustomPopWindow;
import com.elbenor.view.dialog.WaitingDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melrodex.openApp.service.JarOpenPDFSignInface;

/**
 * Serves as click listener for the menu bar and the current-folder label, and as item listener for
 * the folder ListView.
 */
public class DocumentAllFragment extends Fragment implements
		android.view.View.OnClickListener, OnItemClickListener {

	private Dialog loadDialog;
	private RelativeLayout menuRelat;
	private CustomPopWindow mCustomPopWindow;
	private ExpandableListView mListView;

	private Boolean documentShowType = true;// 设置文件管理界面的展示形式  true为分组列表， false为文件夹列表。点击menu1、menu2转换

	private LinearLayout popupLinear;// 上一次被点击的 两个按钮：删除和分享
	private LinearLayout popupLinear1;// 上一次被点击的 弹出的两个按钮：查看和出现分享和删除的位置

	private LinearLayout showlistLin;
	private ListView folderLv;
	private TextView foldernowTv;

	/**
	 * Backing rows for the folder ListView. sAdapter keeps this same list object, so
	 * loadFolderList clears and refills it in place rather than replacing it.
	 */
	private List<Map<String, Object>> aList;
	private SimpleAdapter sAdapter;
	/**
	 * Directory of the first PDF found in scan order; the folder browser starts here.
	 */
	private String baseFile;

	/**
	 * Created only on WAIT_OK; the delete listener calls notifyDataSetChanged on it.
	 */
	private Adapter adapter;

	// 初始化的时候读取本地pdf ，展示在listview和expandlistview上面
	private List<PdfGroupBean> pdfGroupList;
	/**
	 * pdfChildList, pdfFileBean and pdfGroupBean are scratch references that each addgroup or
	 * addchild call overwrites; the data itself lives in pdfGroupList.
	 */
	private List<PdfFileBean> pdfChildList;
	private PdfFileBean pdfFileBean;
	private PdfGroupBean pdfGroupBean;
	/**
	 * Message codes posted by the scan thread to messageHandler.
	 */
	private static final int WAIT_OK = 1;
	private static final int WAIT_ERROR = 2;
	/**
	 * Created on the fragment's thread, so handleMessage runs on the UI thread while the scan
	 * thread posts into it. The list is shown once the scan has ended: WAIT_OK when it found a
	 * PDF, else WAIT_ERROR, which only closes the waiting dialog.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Any message closes the dialog, whatever its code.
			if (loadDialog != null) {
				loadDialog.cancel();
			}

			// Only WAIT_OK is acted on. The "reason" bundle that getFileName attaches to the
			// WAIT_ERROR of a null directory listing is not read here.
			if (msg.what == WAIT_OK) {
				adapter = new Adapter();
				mListView.setOnChildClickListener(new ChildClickListener()); // pdf文件的点击跳转
				mListView.setAdapter(adapter);
				mListView.setGroupIndicator(null);
				// Right after setAdapter every group is still collapsed, so the flat item count
				// equals the group count and this loop expands each group once.
				int count = mListView.getCount();
				for (int i = 0; i < count; i++) {// 将所有分组都设置为展开
					mListView.expandGroup(i);
				}
				mListView.setOnGroupClickListener(new GroupClickListener()); // pdf
				// 分组文件的点击收缩
				mListView.setOnScrollListener(new ScrollListener());
				// The menu only becomes clickable after a scan that found at least one PDF.
				menuRelat.setOnClickListener(DocumentAllFragment.this);
				// initListView reads pdfGroupList.get(0), which exists here because WAIT_OK is
				// sent only when the list is non-empty.
				initListView();

			}
		}
	};

	public static DocumentAllFragment newInstance(String arg) {
		// The framework restores arguments set through setArguments when the fragment is
		// recreated.
		Bundle args = new Bundle();
		args.putString("ARGS", arg);
		DocumentAllFragment fragment = new DocumentAllFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.main_document_frame, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views are found through the activity, so this runs once the layout from onCreateView is
		// attached to it.
		initView();
	}

	private void initView() {
		menuRelat = (RelativeLayout) getActivity().findViewById(
				R.id.document_relat_menu);
		mListView = (ExpandableListView) getActivity().findViewById(
				R.id.expandablelistview);
		showlistLin = (LinearLayout) getActivity().findViewById(
				R.id.document_lin_show2);
		folderLv = (ListView) getActivity().findViewById(R.id.folder_list);
		foldernowTv = (TextView) getActivity().findViewById(R.id.folder_now);
		// aList must exist before initListView binds a SimpleAdapter to it.
		aList = new ArrayList<Map<String, Object>>();

		initData();

	}

	private void initData() {
		File sdFile = Environment.getExternalStorageDirectory();
		// Replaced on every call, before the mounted check. If storage is not mounted the list
		// stays empty, and no dialog, thread or message follows, so neither list is ever bound.
		pdfGroupList = new ArrayList<PdfGroupBean>(); 
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {// 还在加载中的情况下，先给个提示，加载完成，dimiss提示

			loadDialog = new Dialog(getActivity(), R.style.loading_dialog);
			WaitingDialog.createCustomDialog(getActivity(), loadDialog).show();

			 new Thread(new Runnable() {
			      public void run(){				    	  
			    	  // The walk runs off the UI thread. pdfGroupList is filled only here and is
			    	  // read by the UI after the message arrives.
			    	  final File[] files = sdFile.listFiles();
						getFileName(files);
						// Sent after the whole recursive walk returns; a tree with no PDFs gives
						// WAIT_ERROR, which only dismisses the dialog.
						messageHandler.sendEmptyMessage(pdfGroupList.isEmpty() ? WAIT_ERROR : WAIT_OK);
			      }
			    }).start();
		}
	}

	/**
	 * Walks depth-first. Each PDF goes into the group whose spacename equals its parent path, and
	 * a new group is created the first time a directory is seen.
	 */
	private void getFileName(File[] files) {
		if (files != null) {// 先判断目录是否为空，否则会报空指针
			for (File file : files) {
				if (file.isDirectory()) {
					getFileName(file.listFiles());
				} else {
					// Only files for which GetFilesUtils.isPDf returns 0 are collected.
					if (GetFilesUtils.isPDf(file.getAbsolutePath()) == 0) {
						int flag = 0;
						if (pdfGroupList.size() == 0) {
							addgroup(file);
						} else {
							// Linear search over all groups, so files in one folder join one group
							// even when a subfolder is scanned in between. For example, /a/x.pdf,
							// /a/sub/y.pdf, /a/z.pdf gives group /a with two children and group
							// /a/sub with one.
							for (int i = 0; i < pdfGroupList.size(); i++) {
								String childpath = file.getParent();
								String grouppath = pdfGroupList.get(i)
										.getSpacename();
								// getParent here and getParentFile().toString() in addgroup yield
								// the same string, so the keys match.
								if (childpath.equals(grouppath)) {
									flag = 1;
									addchild(file, i);
									break;
								}
							}
							if (flag == 0) {
								addgroup(file);
							}
						}
					} 
				}
			}
		} else {

			// A null listing at any depth, not only the root, posts its own WAIT_ERROR, so one
			// scan can deliver several messages to the handler.
			Message msg = messageHandler.obtainMessage();
			msg.what = WAIT_ERROR;
			Bundle bundle = new Bundle();
			bundle.putString("reason", "目录为空");
			msg.setData(bundle);
			messageHandler.sendMessage(msg);
		}
	}




	/**
	 * Starts a group keyed by the file's parent path with this file as its only child; childsize
	 * starts at 1 to match the one-element list.
	 */
	private void addgroup(File file) {
		pdfGroupBean = new PdfGroupBean();
		pdfGroupBean.spacename = file.getParentFile().toString();
		pdfGroupBean.childsize = 1;// 每插入一个group就新建一个子集合集合

		pdfChildList = new ArrayList<PdfFileBean>();
		pdfFileBean = new PdfFileBean();
		pdfFileBean.name = file.getName();
		// The date shown is the last-modified day, formatted as year-month-day with a new
		// formatter per call.
		pdfFileBean.date = new SimpleDateFormat("yyyy-MM-dd")
				.format(new Date(file.lastModified()));
		pdfFileBean.size = ShowLongFileSzie(file.length());
		pdfFileBean.path = file.getPath();
		pdfChildList.add(pdfFileBean);

		pdfGroupBean.setPdfList(pdfChildList);
		pdfGroupList.add(pdfGroupBean);

	}


	/**
	 * Appends to group i and keeps childsize equal to the list length, because getChildrenCount
	 * returns childsize, not the list size.
	 */
	private void addchild(File file, int i) {

		pdfFileBean = new PdfFileBean();
		pdfFileBean.name = file.getName();
		pdfFileBean.date = new SimpleDateFormat("yyyy-MM-dd")
				.format(new Date(file.lastModified()));
		pdfFileBean.size = ShowLongFileSzie(file.length());
		pdfFileBean.path = file.getPath();
		pdfGroupList.get(i).getPdfList().add(pdfFileBean);
		// The pre-increment raises the field and the assignment stores that same value back: a net
		// gain of one.
		pdfGroupList.get(i).childsize = ++pdfGroupList.get(i).childsize;

	}

	private void initListView() {
		// Needs a non-empty pdfGroupList; the browser opens at the first group's directory.
		baseFile = pdfGroupList.get(0).getSpacename();
		foldernowTv.setText(baseFile);
		foldernowTv.setOnClickListener(this);

		// Only fImg, fName and fInfo are bound to row views. fIsDir and fPath travel in each row
		// map for onItemClick.
		sAdapter = new SimpleAdapter(getActivity(), aList,
				R.layout.listitem_folder, new String[] { "fImg", "fName",
						"fInfo" }, new int[] { R.id.folder_img,
						R.id.folder_name, R.id.folder_info });
		folderLv.setAdapter(sAdapter);
		folderLv.setOnItemClickListener(this);

		// An IOException is only printed, leaving the browser without rows.
		try {
			loadFolderList(baseFile);    //默认显示路径的第一个pdf所在的目录
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Rebuilds aList from the entries GetFilesUtils reports under basicPathStr, sorted by its
	 * defaultOrder. It then shows the path in foldernowTv, whose text is the only record of the
	 * current folder that the up-navigation in onClick reads.
	 */
	private void loadFolderList(String basicPathStr) throws IOException {
		List<Map<String, Object>> lst = GetFilesUtils.getInstance().getSonNode(
				basicPathStr);
		if (lst != null) { // 目录非空
			Collections.sort(lst, GetFilesUtils.getInstance()
					.defaultOrder());
			aList.clear();
			for (Map<String, Object> mapFile : lst) {
				String fileType = (String) mapFile.get(GetFilesUtils.FILE_INFO_TYPE);
				Map<String, Object> map = new HashMap<String, Object>();

				// Folders show their child count as info. Files get the text icon for type txt or
				// text and the unknown icon otherwise, plus their size.
				if (mapFile.get(GetFilesUtils.FILE_INFO_ISFOLDER).equals(true)) {
					map.put("fIsDir", true);
					map.put("fImg", R.drawable.filetype_folder);
					map.put("fInfo", mapFile.get(GetFilesUtils.FILE_INFO_NUM_CHILDREN));
				} else {
					map.put("fIsDir", false);
					if (fileType.equals("txt") || fileType.equals("text"))
						map.put("fImg", R.drawable.filetype_text);
					else {
						map.put("fImg", R.drawable.filetype_unknow);
					}
					map.put("fInfo", "文件大小:"
							+ GetFilesUtils.getInstance().getFileSize(
									mapFile.get(GetFilesUtils.FILE_INFO_PATH).toString()));
				}
				map.put("fName", mapFile.get(GetFilesUtils.FILE_INFO_NAME));
				map.put("fPath", mapFile.get(GetFilesUtils.FILE_INFO_PATH));

				aList.add(map);
			}
		} else {
			// A null listing still clears the rows, so the previous folder's entries are not left
			// on screen.
			aList.clear();
		}
		sAdapter.notifyDataSetChanged();
		foldernowTv.setText(basicPathStr);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Directory rows navigate into the folder; any other row, whatever its type, has its path
		// toasted and is handed to JarOpenPDFSignInface with null for the other two arguments.
		try {
			if (aList.get(position).get("fIsDir").equals(true)) {
				loadFolderList(aList.get(position).get("fPath").toString());
			} else {
				Toast.makeText(getActivity(),
						aList.get(position).get("fPath").toString(),
						Toast.LENGTH_SHORT).show();
				JarOpenPDFSignInface jarOpenPDFSignInface = new JarOpenPDFSignInface(
						getActivity());
				jarOpenPDFSignInface.pdfSingAPPInface(aList.get(position).get(
						"fPath").toString(), null, null);

			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	// 主要是针对menu和当前目录的点击
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.document_relat_menu:
			View contentView = LayoutInflater.from(getActivity()).inflate(
					R.layout.pop_menu, null);
			handleLogic(contentView);

			// A new popup is built on each click and shown as a drop-down under menuRelat. It is
			// stored in mCustomPopWindow so the menu item listener can dismiss it.
			mCustomPopWindow = new CustomPopWindow.PopupWindowBuilder(
					getActivity()).setView(contentView)//显示的布局，还可以通过设置一个View
			.create().showAsDropDown(menuRelat, 0, 20);			

			break;
		// Up-navigation derives the parent from the label text. A null getParentPath result only
		// toasts, and so does the getBasePath root, even though it has a parent.
		case R.id.folder_now:
			try {

				String backPath = null;
				backPath = GetFilesUtils.getInstance().getParentPath(
						foldernowTv.getText().toString());
				if (backPath == null) {
					Toast.makeText(getActivity(), "无父目录，待处理", Toast.LENGTH_SHORT)
							.show();
				} else {
					if (foldernowTv.getText().toString()
							.equals(GetFilesUtils.getInstance().getBasePath()))
						Toast.makeText(getActivity(), "此目录已为sd卡主目录",
								Toast.LENGTH_SHORT).show();
					else
						loadFolderList(backPath);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 处理弹出显示内容、点击事件等逻辑
	 */
	private void handleLogic(View contentView) {//菜单选择事件
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is dismissed before the view switches, so it does not stay over the
				// new view.
				if (mCustomPopWindow != null) {
					mCustomPopWindow.dissmiss();
				}
				String tip = "";
				switch (v.getId()) {
				case R.id.menu1:
					tip = "点击 Item菜单1";
					documentShowType = false;
					showlistLin.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);
					break;
				case R.id.menu2:
					tip = "点击 Item菜单2";
					documentShowType = true;
					showlistLin.setVisibility(View.GONE);
					mListView.setVisibility(View.VISIBLE);
					break;
				default:
					break;
				}

				Toast.makeText(getActivity(), tip, Toast.LENGTH_SHORT).show();
			}
		};
		if (documentShowType == true) {
			contentView.findViewById(R.id.menu1).setVisibility(View.VISIBLE);
			contentView.findViewById(R.id.menu2).setVisibility(View.GONE);
		} else {
			contentView.findViewById(R.id.menu1).setVisibility(View.GONE);
			contentView.findViewById(R.id.menu2).setVisibility(View.VISIBLE);
		}
		// 设置按钮的点击事件
		contentView.findViewById(R.id.menu1).setOnClickListener(listener);
		contentView.findViewById(R.id.menu2).setOnClickListener(listener);
	}

	//expandablelistview 的 holder
	static class GroupHolder {
		TextView mSpaceText;
	}

	static class ChildHolder {
		TextView name;
		TextView date;
		TextView size;
		ImageView image;
		ImageView popupimage;
		ImageView delete;
		ImageView share;
		/**
		 * MypopupimageListener and hidePopup swap popuplinear and popuplinear1: one is visible
		 * while the other is gone.
		 */
		LinearLayout popuplinear;
		LinearLayout popuplinear1;
	}

	//expandablelistview 自定义adapter继承
	class Adapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return pdfGroupList.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return pdfGroupList.get(groupPosition).childsize;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return pdfGroupList.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		// 每一个映射关系就是一个View
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupHolder groupHolder = null;
			if (convertView != null) {
				groupHolder = (GroupHolder) convertView.getTag();
			} else {
				convertView = View.inflate(getActivity(),
						R.layout.expandable_parent_item, null);
				groupHolder = new GroupHolder();
				groupHolder.mSpaceText = (TextView) convertView
						.findViewById(R.id.parent_title);
				convertView.setTag(groupHolder);
			}
			groupHolder.mSpaceText.setText(pdfGroupList.get(groupPosition)
					.getSpacename());
			return convertView;
		}

		// 每一个映射关系就是一个view
		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			ChildHolder childHolder = null;
			if (convertView != null) {
				childHolder = (ChildHolder) convertView.getTag();
			} else {
				convertView = View.inflate(getActivity(),
						R.layout.expandable_child_item, null);
				childHolder = new ChildHolder();
				childHolder.image = (ImageView) convertView
						.findViewById(R.id.image);
				childHolder.name = (TextView) convertView
						.findViewById(R.id.name);
				childHolder.date = (TextView) convertView
						.findViewById(R.id.date);
				childHolder.size = (TextView) convertView
						.findViewById(R.id.size);
				childHolder.popupimage = (ImageView) convertView
						.findViewById(R.id.popupimage);
				childHolder.delete = (ImageView) convertView
						.findViewById(R.id.delete);
				childHolder.share = (ImageView) convertView
						.findViewById(R.id.share);
				childHolder.popuplinear = (LinearLayout) convertView
						.findViewById(R.id.popuplinear);
				childHolder.popuplinear1 = (LinearLayout) convertView
						.findViewById(R.id.popuplinear1);
				convertView.setTag(childHolder);
			}
			// Listeners are recreated on every bind because a recycled row can now hold a
			// different position; each one captures the group and child index of this bind.
			childHolder.name.setText(pdfGroupList.get(groupPosition)
					.getPdfList().get(childPosition).name);
			childHolder.date.setText(pdfGroupList.get(groupPosition)
					.getPdfList().get(childPosition).date);
			childHolder.size.setText(pdfGroupList.get(groupPosition)
					.getPdfList().get(childPosition).size);
			childHolder.popupimage
					.setOnClickListener(new MypopupimageListener(childHolder));
			childHolder.delete.setOnClickListener(new MydeleteListener(
					childHolder, groupPosition, childPosition));
			childHolder.share.setOnClickListener(new MyshareListener(
					childHolder, groupPosition, childPosition));

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Returning false keeps the default expand or collapse after any revealed buttons are closed.
	 */
	class GroupClickListener implements OnGroupClickListener { //expandablelistview 每级点击事件

		@Override
		public boolean onGroupClick(ExpandableListView parent, View v,
				int groupPosition, long id) {
			hidePopup();

			return false;
		}

	}

	class ChildClickListener implements OnChildClickListener {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			// Returns true to consume the click once the file's path has been handed to the PDF
			// opener.
			hidePopup();

			JarOpenPDFSignInface jarOpenPDFSignInface = new JarOpenPDFSignInface(
					getActivity());
			jarOpenPDFSignInface.pdfSingAPPInface(pdfGroupList
					.get(groupPosition).getPdfList().get(childPosition).path,
					null, null);
			return true;
		}
	}

	class ScrollListener implements OnScrollListener { //主 expandablelistview 滚动监听事件

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Any change of scroll state resets the revealed buttons.
			hidePopup();
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}

	}

	/**
	 * Offers the PDF to other apps through ACTION_SEND with a file URI, in a chooser titled 分享.
	 */
	class MyshareListener implements OnClickListener { //弹出出来的 分享

		ChildHolder childholder = null;
		int groupPosition;
		int childPosition;

		public MyshareListener(ChildHolder childholder, int groupPosition,
				int childPosition) {

			this.childholder = childholder;
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;

		}

		@Override
		public void onClick(View v) {
			hidePopup();
			// Clearing popupLinear after hiding means later hidePopup calls no longer touch this
			// row's action pair.
			popupLinear = null;
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setType("application/pdf");
			shareIntent
					.putExtra(
							Intent.EXTRA_STREAM,
							Uri.fromFile(new File(pdfGroupList
									.get(groupPosition).getPdfList()
									.get(childPosition).path)));
			getActivity().startActivity(
					Intent.createChooser(shareIntent, "分享"));

		}
	}

	class MydeleteListener implements OnClickListener { //弹出出来的 删除

		ChildHolder childholder = null;
		int groupPosition;
		int childPosition;

		public MydeleteListener(ChildHolder childholder, int groupPosition,
				int childPosition) {

			this.childholder = childholder;
			this.groupPosition = groupPosition;
			this.childPosition = childPosition;

		}

		@Override
		public void onClick(View v) {
			hidePopup();
			popupLinear = null;
			// The path is read before the list changes, because a removal shifts indices.
			String path = pdfGroupList.get(groupPosition).getPdfList()
					.get(childPosition).path;
			// A group with more than one child loses just this child and childsize drops by one,
			// e.g. 3 to 2. Deleting the last child removes the whole group, and every later group
			// moves up one index.
			if (pdfGroupList.get(groupPosition).childsize > 1) {
				pdfGroupList.get(groupPosition).getPdfList().remove(
						childPosition);
				pdfGroupList.get(groupPosition).childsize = pdfGroupList
						.get(groupPosition).childsize - 1;
			} else {
				pdfGroupList.remove(groupPosition);
			}

			// 先判断是否子集集合多余1 如果小于一个 将整个group都都删除了

			deletealoneFile(path);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Hides any previously revealed row first, then shows this row's delete/share pair and hides
	 * its toggle. Both layouts are remembered so the next hidePopup can restore them.
	 */
	class MypopupimageListener implements OnClickListener { //右边的弹出按钮

		ChildHolder childholder = null;;

		public MypopupimageListener(ChildHolder childholder) {

			this.childholder = childholder;
		}

		@Override
		public void onClick(View v) {
			hidePopup();

			childholder.popuplinear.setVisibility(View.VISIBLE);
			childholder.popuplinear1.setVisibility(View.GONE);

			// 两个变量作为标志位
			popupLinear = childholder.popuplinear;
			popupLinear1 = childholder.popuplinear1;

		}
	}

	// 隐藏弹出的 删除、分享等按钮
	public void hidePopup() {
		if (popupLinear != null) {
			popupLinear.setVisibility(View.GONE);
		}
		if (popupLinear1 != null) {
			popupLinear1.setVisibility(View.VISIBLE);
		}
	}

	//子线程删除文件
	public void deletealoneFile(final String path) {

		try {

			new Thread(new Runnable() {
				public void run() {
					File file = new File(path);
					if (file.isFile() && file.exists()) { // 判断文件是否存在
						file.delete();
					}
				}
			}).start();
			return;
		} catch (Exception e) {
			return;
		}

	}

	/**
	 * Formats a byte count in 1024 steps with integer division, so values are truncated. For
	 * example, 5000 gives 5000/1024 = 4, shown as "4KB"; 1,500,000 gives 1,500,000/1,048,576 = 1,
	 * which falls through to the final "1MB" return.
	 */
	public String ShowLongFileSzie(Long size) {
		if (size >= 1024 * 1024)
			size = size / (1024 * 1024);

		else if (size >= 1024) {
			size = size / 1024;
			return size + "KB";
		} else if (size < 1024) {
			return size + "B";

		} else
			return 0 + "KB";
		return size + "MB";
	}

}
