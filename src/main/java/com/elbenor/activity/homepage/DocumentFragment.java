/*
 * Shows external storage either as a folder browser limited to non-hidden folders and ".pdf"
 * files, or as one flat list of every readable ".pdf" below the storage root. The mode is kept in
 * the shared flag AnySignApp.isShowAllPDF. The current folder is a stack of path segments joined
 * by getPathString: entering a folder pushes a segment, back actions pop one, and showChangge
 * relists that folder into the list behind fileAdapter. A name search runs on a background task
 * from the current folder and replaces the folder list until back is pressed. Opening a file first
 * records it in a saved recent-files list, then passes its path to JarOpenPDFSignInface.
 */
package com.elbenor.activity.homepage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmevo.ElbeNor.R;
import com.github.ikidou.fragmentBackHandler.BackHandledFragment;
import com.elbenor.adapter.FileAdapter;
import com.elbenor.adapter.FileAllPDFAdapter;
import com.elbenor.bean.FileRecordBean;
import com.elbenor.bean.PDFAllShowBean;
import com.elbenor.tool.FileTool;
import com.elbenor.tool.ListDataSave;
import com.elbenor.tool.ToastTool;
import com.elbenor.tool.document.GetFilesUtils;
import com.elbenor.view.CustomPopWindow;
import com.elbenor.view.RefreshLayout;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

import org.melrodex.AnySignApp;
import org.melrodex.openApp.service.JarOpenPDFSignInface;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class DocumentFragment extends BackHandledFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {


    /**
     * Most recent folder listing, reassigned from listFiles or from what fileAdapter.setfiledata
     * returns; it is null when a folder cannot be listed.
     */
    private File[] files;
    private ListView folderLv, allOfdLv;
    /**
     * Path segments: the storage root at the bottom, then one "/name" per folder entered. Popping
     * a segment moves up one level.
     */
    private Stack<String> nowPathStack;
    /**
     * Path string taken at start-up, equal to the storage root. The back button is hidden, and
     * back presses are not intercepted, while the current path equals it.
     */
    private String sdpath;
    private String rootpath;
    /**
     * Entries of the current folder, or the search results after a search. Item clicks index into
     * this list by position, so it must hold what fileAdapter is showing.
     */
    private ArrayList<File> data = new ArrayList<>();
    private FileAdapter fileAdapter;
    private FileAllPDFAdapter pdfAllAdapter;
    private CustomPopWindow sortCustomPopWindow;

    private LinearLayout searchAll;//搜索框
    private RelativeLayout backRelat, document_bar;
    private RelativeLayout searchRelat, newRelat, sortRelat;
    private RelativeLayout searchBack, searchBtn;
    EditText newfloder_name, searchEdit;
    AlertDialog mydialog, searchDialog;
    TextView querytv, showtv;

    /**
     * True while search results replace the folder listing. Back actions then relist the current
     * folder instead of popping a segment.
     */
    boolean ifSearching = false;
    private RefreshLayout documentFresh;
    /**
     * Static, so every instance shares this list and it outlives the view. It is cleared before
     * each full scan and appended to as files arrive.
     */
    public static List<PDFAllShowBean> pdfFiles = new ArrayList<>();

    ListDataSave dataSave;
    private List<FileRecordBean> listBean;

    public static DocumentFragment newInstance(String arg) {
        Bundle args = new Bundle();
        args.putString("ARGS", arg);
        DocumentFragment mFragment = new DocumentFragment();
        mFragment.setArguments(args);
        return mFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // data is an instance field that outlives the view, so it is emptied here; otherwise
        // initView would append the same entries again when the view is recreated.
        View convertView = inflater.inflate(R.layout.main_documents_frame, container, false);
        data.clear();
        return convertView;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Views are looked up on the activity, so this must run once the activity exists. initView
        // must also run before initData, because isShowAllPDF uses the views and adapters built
        // there.
        super.onActivityCreated(savedInstanceState);
        initView();
        initData();
    }

    private void initView() {
        backRelat = (RelativeLayout) getActivity().findViewById(R.id.document_file_back);
        searchRelat = (RelativeLayout) getActivity().findViewById(R.id.action_search);
        newRelat = (RelativeLayout) getActivity().findViewById(R.id.action_new_folder);
        sortRelat = (RelativeLayout) getActivity().findViewById(R.id.action_sort);
        searchBtn = (RelativeLayout) getActivity().findViewById(R.id.document_Relat_search_btn);

        searchAll = (LinearLayout) getActivity().findViewById(R.id.document_Relat_search_all);//搜索框总布局
        document_bar = (RelativeLayout) getActivity().findViewById(R.id.document_Relat_bar);//搜索栏布局
        searchEdit = (EditText) getActivity().findViewById(R.id.document_Edit_search);//输入框
        searchBack = (RelativeLayout) getActivity().findViewById(R.id.document_search_back);//搜索框后退按钮
        rootpath = Environment.getExternalStorageDirectory().toString();
        nowPathStack = new Stack<>();


        folderLv = (ListView) getActivity().findViewById(R.id.document_show_folder_lv);
        allOfdLv = (ListView) getActivity().findViewById(R.id.document_show_pdf_lv);
        documentFresh = (RefreshLayout) getActivity().findViewById(R.id.document_refresh_layout);
        showtv = (TextView) getActivity().findViewById(R.id.showtv);


        // Uses the same filter as showChangge: only non-hidden folders and names ending in ".pdf".
        files = Environment.getExternalStorageDirectory().listFiles(new HiddnFileter());
        // The root is the first segment. The back code compares peek() with this same string
        // object to detect the top level.
        nowPathStack.push(rootpath);

        // listFiles gives null for a folder that can't be listed; it then shows empty.
        if (files != null) {
            for (File item : files) {
                data.add(item);
            }
        }
        // With only the root on the stack this is rootpath itself, so later comparisons with
        // sdpath mean "at the starting folder".
        sdpath = getPathString();
        showtv.setText(sdpath);

        fileAdapter = new FileAdapter(getActivity(), data);
        folderLv.setAdapter(fileAdapter);
        // The sort order starts from the app-wide setting, not from a per-fragment choice.
        fileAdapter.setSortWay(AnySignApp.sortWay);
        fileAdapter.notifyDataSetChanged();

        pdfAllAdapter = new FileAllPDFAdapter(getActivity(), pdfFiles);
        allOfdLv.setAdapter(pdfAllAdapter);

        backRelat.setOnClickListener(this);
        searchRelat.setOnClickListener(this);
        newRelat.setOnClickListener(this);
        searchBtn.setOnClickListener(this);
        sortRelat.setOnClickListener(this);
        searchBack.setOnClickListener(this);
        documentFresh.setOnRefreshListener(this);



        /*删除或创建文件夹时刷新*/
        fileAdapter.setmfleshDataListener(new FileAdapter.FleshDataListener() {
            @Override
            public void fleshDataListener(ArrayList<File> data) {
                showChangge(getPathString());
            }
        });

         /*删除pdfAll刷新*/
        pdfAllAdapter.setmfleshAllPdfDataListener(new FileAllPDFAdapter.FleshAllPdfDataListener() {
            @Override
            public void fleshAllPdfDataListener(List<PDFAllShowBean> pdf) {
                pdfFiles = pdf;
            }
        });

        folderLv.setOnItemClickListener(new FileItemClickListener());
        allOfdLv.setOnItemClickListener(new AllPDFItemClickListener());

    }

    private void initData() {
        dataSave = new ListDataSave(getActivity(), "power_fileRecord");
        listBean = new ArrayList<>();
        // A saved true flag starts a full PDF scan right away; false shows the folder view.
        isShowAllPDF(AnySignApp.isShowAllPDF);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.document_file_back:
                // With search results showing, back restores the current folder without popping.
                // Otherwise it pops one segment, unless only the root is left.
                if (ifSearching) {
                    ifSearching = false;
                    showChangge(getPathString());
                } else {
                    if (nowPathStack.peek() == rootpath)
                        break;
                    nowPathStack.pop();
                    showChangge(getPathString());
                }
                break;
            case R.id.action_search:
                // Swaps the toolbar for the search bar and toggles the soft keyboard so typing can
                // start at once.
                searchAll.setVisibility(View.VISIBLE);
                document_bar.setVisibility(View.GONE);
                searchEdit.requestFocus();
                InputMethodManager imm =
                        (InputMethodManager) getActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);

                break;

            // Closes the search bar and hides the keyboard, then takes the same back step as the
            // back button.
            case R.id.document_search_back:
                searchAll.setVisibility(View.GONE);
                document_bar.setVisibility(View.VISIBLE);
                InputMethodManager inputManager = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                if (ifSearching) {
                    ifSearching = false;
                    showChangge(getPathString());
                } else {
                    if (nowPathStack.peek() == rootpath)
                        break;
                    nowPathStack.pop();
                    showChangge(getPathString());
                }
                break;

            case R.id.document_Relat_search_btn:
                // Only trimmed, non-empty text starts a search; e.g. "  " shows a toast and
                // nothing runs.
                if (!searchEdit.getText().toString().trim().isEmpty()) {
                    InputMethodManager inputManager1 = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager1.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    doSearch(searchEdit.getText().toString().trim());
                } else {
                    ToastTool.showToast(getActivity(), "请输入需要搜索内容");
                }
                break;

            case R.id.action_new_folder:
                doCreateNewFolder();
                break;
            case R.id.action_sort:
                // The popup depends on the mode. In the all-PDF view its only handled item returns
                // to folders. In the folder view it re-sorts the adapter in place, or switches to
                // the all-PDF view.
                if (AnySignApp.isShowAllPDF) {
                    PopupMenu popupAllPdfAction = new PopupMenu(getActivity(), v);
                    popupAllPdfAction.getMenuInflater().inflate(R.menu.action_sort_menu_all_pdf, popupAllPdfAction.getMenu());
                    popupAllPdfAction.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_show_folder:
                                    isShowAllPDF(false);
                                    break;
                            }
                            return true;
                        }
                    });
                    popupAllPdfAction.show();

                } else {
                    PopupMenu popupAction = new PopupMenu(getActivity(), v);
                    popupAction.getMenuInflater().inflate(R.menu.action_sort_menu_folder, popupAction.getMenu());
                    popupAction.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.action_sort_size:
                                    fileAdapter.setSortWay(FileAdapter.SORT_SIZE);
                                    fileAdapter.notifyDataSetChanged();
                                    break;
                                case R.id.action_sort_date:
                                    fileAdapter.setSortWay(FileAdapter.SORT_DATE);
                                    fileAdapter.notifyDataSetChanged();
                                    break;
                                case R.id.action_sort_name:
                                    fileAdapter.setSortWay(FileAdapter.SORT_NAME);
                                    fileAdapter.notifyDataSetChanged();
                                    break;
                                case R.id.action_show_all_pdf:
                                    isShowAllPDF(true);
                                    break;
                            }


                            return true;
                        }
                    });
                    popupAction.show();

                }
                break;
            default:
                // Any other clicked view refreshes files from the adapter's current data.
                files = fileAdapter.setfiledata();
        }
    }


    /**
     * Wires the size, time and name rows of a sort layout to the folder adapter. Each click closes
     * the popup, if one is set, and re-sorts without reloading from disk.
     */
    private void initSortPopWindow(View contentView) {


        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortCustomPopWindow != null) {
                    sortCustomPopWindow.dissmiss();
                }
                switch (v.getId()) {

                    case R.id.sort_item_size:
                        fileAdapter.setSortWay(FileAdapter.SORT_SIZE);
                        fileAdapter.notifyDataSetChanged();
                        break;
                    case R.id.sort_item_time:
                        fileAdapter.setSortWay(FileAdapter.SORT_DATE);
                        fileAdapter.notifyDataSetChanged();
                        break;
                    case R.id.sort_item_name:
                        fileAdapter.setSortWay(FileAdapter.SORT_NAME);
                        fileAdapter.notifyDataSetChanged();
                }
            }
        };
        contentView.findViewById(R.id.sort_item_size).setOnClickListener(itemClickListener);
        contentView.findViewById(R.id.sort_item_time).setOnClickListener(itemClickListener);
        contentView.findViewById(R.id.sort_item_name).setOnClickListener(itemClickListener);

    }


    /**
     * Relists path with the same filter as the first listing and refills data in place; a folder
     * that can't be listed shows empty. The back button is hidden only at the starting path.
     */
    private void showChangge(String path) {

        // The label shows the full joined path, e.g. "<root>/Download".
        showtv.setText(path);
        files = new File(path).listFiles(new HiddnFileter());
        data.clear();
        if (files != null) {
            for (File f : files) {
                data.add(f);
            }
        }
        // files takes whatever the adapter returns after it receives the new list.
        files = fileAdapter.setfiledata(data);
        // Compared by content here, unlike the reference check on the stack in the back handlers.
        if (sdpath.equals(path)) {
            backRelat.setVisibility(View.GONE);
        } else {
            backRelat.setVisibility(View.VISIBLE);
        }
    }

    private String getPathString() {
        // Pops a copy so nowPathStack is untouched, prepending each popped segment. E.g. the stack
        // [R, "/Download", "/Docs"] gives "/Docs", then "/Download/Docs", then "R/Download/Docs".
        String nowpath = "";
        Stack<String> stack = new Stack<>();
        stack.addAll(nowPathStack);
        while (stack.size() != 0) {
            String p = stack.pop();
            nowpath = p + nowpath;
        }
        return nowpath;
    }


    /**
     * Shows a dialog for a new folder name and creates that folder inside the current path, then
     * relists the folder.
     */
    private void doCreateNewFolder() {

        mydialog = new AlertDialog.Builder(getActivity()).create();
        // The dialog is shown before its content is set, since the window content is replaced
        // after show().
        mydialog.show();
        mydialog.getWindow().setContentView(R.layout.newfloder_dialog);
        mydialog.setView(new EditText(getActivity()));
        // Clearing these flags lets the EditText in the custom content take focus and receive the
        // soft keyboard, which is then requested as visible.
        mydialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        mydialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        newfloder_name = (EditText) mydialog.getWindow().findViewById(R.id.newfloder_name);
        mydialog.getWindow().findViewById(R.id.newfloder_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mydialog.dismiss();

            }
        });
        mydialog.getWindow().findViewById(R.id.newfloder_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String foldername = newfloder_name.getText().toString().trim();
                if ((foldername != null) && (!foldername.equals(""))) {
                    // mkdirs also creates missing parents, so a name like "a/b" makes nested
                    // folders.
                    File dirFile = new File(getPathString() + "/" + foldername);
                    dirFile.mkdirs();
                    // Success is judged by existence, so a folder that already exists also reports
                    // success. If creation fails, no message appears and the dialog stays open.
                    if (dirFile.exists()) {
                        ToastTool.showToast(getActivity(), "文件夹：" + foldername + " 创建成功");
                        showChangge(getPathString());
                        mydialog.dismiss();
                    }
                } else {
                    ToastTool.showToast(getActivity(), "新建文件夹名称不能为空");
                }
            }
        });


    }

    private void doSearch(String query) {
        // Set before the task starts so the back controls know results are showing and relist the
        // folder instead of popping.
        ifSearching = true;//给后退按钮


        searchDialog = new AlertDialog.Builder(getActivity()).create();
        // Touching outside cannot dismiss the progress dialog; only the back key, handled below,
        // interrupts the search.
        searchDialog.setCanceledOnTouchOutside(false);
        searchDialog.show();
        searchDialog.getWindow().setContentView(R.layout.query_dialog);
        querytv = (TextView) searchDialog.getWindow().findViewById(R.id.query_tv);

       // The walk starts from the current folder, not from the storage root.
       final QueryAsyncTask queryTask= new QueryAsyncTask(querytv, getPathString(), query, fileAdapter, searchDialog);
        queryTask.execute();
        searchDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // The first back press clears the task's flag, so the walk stops visiting further
                // entries. Returning false lets the dialog still handle the key itself.
                if ((keyCode == KeyEvent.KEYCODE_BACK)
                        && (event.getRepeatCount() == 0)) {
                    queryTask.setSearchState(false);
                }
                return false;
            }
        });

    }


    @Override
    public boolean interceptBackPressed() {
        if (sdpath.equals(getPathString())) {
            return false;
        } else {
            if (ifSearching) {
                ifSearching = false;
                showChangge(getPathString());
            } else {
                if (nowPathStack.peek() == rootpath) {
                } else {
                    nowPathStack.pop();
                    showChangge(getPathString());
                }
            }
        }
        return true;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh only exists in the all-PDF view, and it reruns the full scan from the
        // storage root.
        isShowAllPDF(true);
    }


    /**
     * Opens files and enters folders from the folder list; positions refer to data.
     */
    class FileItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            File file = data.get(position);
            if (file.isFile()) {
                // The file is recorded before it is opened, so the recent list is updated even if
                // opening fails.
                recordfile(file);
                new JarOpenPDFSignInface(getActivity()).pdfSingAPPInface(file.getAbsoluteFile().toString(), null, null);
            } else {
                // Pushes "/name" so getPathString yields parent + "/name".
                nowPathStack.push("/" + file.getName());
                showChangge(getPathString());
            }
        }


        /**
         * Updates the saved recent list under "azt-FileRecordBean". An existing entry keeps its
         * position but gets a fresh time; a new path goes to the front. E.g. [A,B,C] opening B
         * gives [A,B',C], while opening D gives [D,A,B,C].
         */
        private void recordfile(File pdf) {
            listBean = dataSave.getDataList("azt-FileRecordBean");
            ArrayList<FileRecordBean> itemList = new ArrayList<>();

            // If nothing is saved yet, itemList stays empty and an empty list is written, so the
            // first file opened is not recorded.
            if (listBean != null) {
                Boolean ifFound = false;
                for (FileRecordBean item : listBean) {
                    if (item.getFilepath().equals(pdf.getAbsoluteFile().toString())) {
                        ifFound = true;
                        break;
                    }
                }

                // Rebuilds the list in the same order, swapping only the matching path for a new
                // bean with the current time.
                if (ifFound) {
                    for (FileRecordBean item : listBean) {
                        if (!item.getFilepath().equals(pdf.getAbsoluteFile().toString())) {
                            itemList.add(item);
                        } else {
                            FileRecordBean bean1 = new FileRecordBean();
                            bean1.setFilepath(pdf.getAbsolutePath());
                            bean1.setRecordTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
                            itemList.add(bean1);
                        }
                    }
                } else {
                    // The new bean goes at index 0, then the old entries are appended after it.
                    FileRecordBean bean = new FileRecordBean();
                    bean.setFilepath(pdf.getAbsolutePath());
                    bean.setRecordTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
                    itemList.add(0, bean);
                    for (FileRecordBean item : listBean) {
                        if (!item.getFilepath().equals(pdf.getAbsoluteFile().toString())) {
                            itemList.add(item);
                        }
                    }
                }
            }
            dataSave.setDataList("azt-FileRecordBean", itemList);


        }

    }


    /**
     * Opens a file from the all-PDF list; positions refer to the static pdfFiles.
     */
    class AllPDFItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            File pdf = new File(pdfFiles.get(position).getFilePath());
            // Records the file the same way as the folder list, with the same keep-position or
            // add-to-front rules.
            recordfile(pdf);
            new JarOpenPDFSignInface(getActivity()).pdfSingAPPInface(pdfFiles.get(position).getFilePath(), null, null);
        }

        private void recordfile(File pdf) {
            listBean = dataSave.getDataList("azt-FileRecordBean");
            ArrayList<FileRecordBean> itemList = new ArrayList<>();

            if (listBean != null) {
                Boolean ifFound = false;
                for (FileRecordBean item : listBean) {
                    if (item.getFilepath().equals(pdf.getAbsoluteFile().toString())) {
                        ifFound = true;
                        break;
                    }
                }

                if (ifFound) {
                    for (FileRecordBean item : listBean) {
                        if (!item.getFilepath().equals(pdf.getAbsoluteFile().toString())) {
                            itemList.add(item);
                        } else {
                            FileRecordBean bean1 = new FileRecordBean();
                            bean1.setFilepath(pdf.getAbsolutePath());
                            bean1.setRecordTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
                            itemList.add(bean1);
                        }
                    }
                } else {
                    FileRecordBean bean = new FileRecordBean();
                    bean.setFilepath(pdf.getAbsolutePath());
                    bean.setRecordTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
                    itemList.add(0, bean);
                    for (FileRecordBean item : listBean) {
                        if (!item.getFilepath().equals(pdf.getAbsoluteFile().toString())) {
                            itemList.add(item);
                        }
                    }
                }
            }
            dataSave.setDataList("azt-FileRecordBean", itemList);


        }
    }

    /**
     * Accepts a non-hidden entry that is a folder or whose name ends in ".pdf". The suffix test is
     * case-sensitive, so "A.PDF" is left out.
     */
    public class HiddnFileter implements FileFilter {
        @Override
        public boolean accept(File f) {
            String str = f.getName();
            if (str.endsWith(".pdf") || f.isDirectory()) {
                if (f.isHidden())
                    return false;
                else
                    return true;
            }

            return false;
        }
    }


    /**
     * Walks the folder tree below path on a worker thread and collects files whose names contain
     * query and pass GetFilesUtils.isPDf. It then shows them in place of the folder listing on the
     * UI thread.
     */
    class QueryAsyncTask extends AsyncTask<Integer, Integer, ArrayList<File>> {
        TextView tv;
        String path;
        String query;
        FileAdapter fileAdapter;
        /**
         * Running total of the entries listed in every folder visited, shown when the scan ends.
         */
        int filenum = 0;
        AlertDialog dialog;
        ArrayList<File> asyData;
        /**
         * Set to false from the UI thread on back; later loop steps check it and skip their
         * entries.
         */
        boolean searchState = true;
        public QueryAsyncTask(TextView tv, String path, String query, FileAdapter fileAdapter, AlertDialog dialog) {
            this.tv = tv;
            this.path = path;
            this.query = query;
            this.fileAdapter = fileAdapter;
            this.dialog = dialog;
        }
        public void setSearchState(boolean searchState){
            this.searchState=searchState;
        }

        @Override
        protected ArrayList<File> doInBackground(Integer... params) {
            // searchByPath appends to this field during the recursion, so it must exist before the
            // first call.
            asyData = new ArrayList<File>();
            asyData = searchByPath(path);
            return asyData;
        }

        private ArrayList<File> searchByPath(String newpath) {
            // Unlike the folder view, no filter is used here, so hidden entries are searched too.
            File[] flist = new File(newpath).listFiles();
            // unreadable directories yield no listing
            if (flist == null) {
                return asyData;
            }
            // Counts every listed entry, folders included; e.g. a folder of 3 files plus one
            // subfolder of 2 adds 4, then 2.
            filenum = filenum + flist.length;
            this.publishProgress(filenum);
            for (int i = 0; i < flist.length; i++) {
                if (searchState) {
                    File f = flist[i];
                    if (f.isDirectory()) {
                        // Recursion into a subfolder shares asyData and filenum, so results and
                        // counts build up across the whole tree.
                        searchByPath(newpath + "/" + f.getName());
                    } else {
                        // The name test is a case-sensitive substring match, and isPDf must return
                        // 0 for the file to be kept.
                        if (f.getName().contains(query) && GetFilesUtils.isPDf(f.getName()) == 0) {
                            asyData.add(f);
                        }
                    }
                }
            }
            return asyData;
        }

        @Override
        protected void onPostExecute(ArrayList<File> result) {
            // Runs on the UI thread. It forces the folder view first, so the results appear even
            // if the search began from the all-PDF mode.
            isShowAllPDF(false);
            tv.setText("扫描完成，共扫描文件：" + filenum + "个");
            fileAdapter.setfiledata(result);
            dialog.dismiss();
            if (result.size() == 0) {
                ToastTool.showToast(getActivity(), "未搜索到相关的pdf文件");
            }
            // data now points at the results, so item clicks open the found files. The next
            // showChangge refills this list in place.
            data = result;

        }
    }


    /**
     * Scans from the storage root on an io thread and builds one bean per PDF on the main thread.
     * The spinner stops when the scan completes.
     */
    private void readPDFFile() {
        Observable.just(new File(rootpath))
                .flatMap(new Func1<File, Observable<File>>() {
                    @Override
                    public Observable<File> call(File dir) {
                        return listFiles(dir);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<File>() {
                    @Override
                    public void onCompleted() {
                        documentFresh.setRefreshing(false);
                        // The adapter is updated once more at the end; a toast says when nothing
                        // was found.
                        if (pdfFiles.size() > 0) {
                            pdfAllAdapter.setData(pdfFiles);
                        } else {
                            ToastTool.showToast(getActivity(), "没有读取到pdf文件!");
                        }
                    }

                    @Override
                    public void onError(Throwable e) {


                    }

                    @Override
                    public void onNext(File pdf) {
                        // Each bean holds the name, trimmed path and parent, a size from FileTool,
                        // and the last-modified time formatted as "yyyy-MM-dd HH:mm:ss".
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        PDFAllShowBean one = new PDFAllShowBean();
                        one.setFileCreatTime(simpleDateFormat.format(new Date(pdf.lastModified())));
                        one.setFileName(pdf.getName());
                        one.setFilePath(pdf.getAbsolutePath().trim());
                        one.setFileSize(FileTool.generateSize(pdf));
                        one.setFileParentPath(pdf.getParent().trim());
                        pdfFiles.add(one);
                        // The adapter is updated on every file, so the list grows while the scan
                        // runs.
                        pdfAllAdapter.setData(pdfFiles);

                    }
                });

    }


    // Recursively emits every readable .pdf file below the given file
    public static Observable<File> listFiles(final File f) {
        // For a folder, each child recurses through flatMap. A folder that cannot be listed yields
        // an empty stream instead of failing the whole scan.
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children == null) {
                return Observable.empty();
            }
            return Observable.from(children)
                    .flatMap(new Func1<File, Observable<File>>() {
                        @Override
                        public Observable<File> call(File file) {
                            return listFiles(file);
                        }
                    });
        } else {
            // A plain file is emitted only if it exists, is readable and FileTool.checkSuffix
            // accepts ".pdf". Hidden files are not excluded here, unlike HiddnFileter.
            return Observable.just(f).filter(new Func1<File, Boolean>() {
                @Override
                public Boolean call(File f) {
                    return f.exists() && f.canRead() && FileTool.checkSuffix(f.getAbsolutePath(), new String[]{".pdf"});

                }
            });
        }
    }

    /**
     * Switches the mode and saves it in the shared flag. true shows the PDF list and starts a new
     * scan; false shows the folder list with the new-folder and back controls.
     */
    public void isShowAllPDF(Boolean isShow) {

        if (isShow) {
            AnySignApp.isShowAllPDF = true;
            newRelat.setVisibility(View.GONE);
            folderLv.setVisibility(View.GONE);
            allOfdLv.setVisibility(View.VISIBLE);
            showtv.setVisibility(View.GONE);
            backRelat.setVisibility(View.GONE);
            // Emptied before scanning so results from an earlier scan do not repeat.
            pdfFiles.clear();
            pdfAllAdapter.setData(pdfFiles);
            documentFresh.setVisibility(View.VISIBLE);

            // Posted to the view's queue so the spinner is turned on after the current UI pass,
            // once the refresh layout is visible.
            documentFresh.post(new Runnable() {
                @Override
                public void run() {
                    documentFresh.setRefreshing(true);
                }
            });
            readPDFFile();
        } else {
            allOfdLv.setVisibility(View.GONE);
            folderLv.setVisibility(View.VISIBLE);
            showtv.setVisibility(View.VISIBLE);
            newRelat.setVisibility(View.VISIBLE);
            documentFresh.setVisibility(View.GONE);
            AnySignApp.isShowAllPDF = false;
            // Back is shown only below the starting folder, matching showChangge.
            if (sdpath.equals(getPathString())) {
                backRelat.setVisibility(View.GONE);
            } else {
                backRelat.setVisibility(View.VISIBLE);
            }
        }

    }
}
