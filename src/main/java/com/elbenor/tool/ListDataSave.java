/*
 * Saves a list as a single Gson JSON string under a tag in a private SharedPreferences file named
 * by the caller, and reads it back as a list of FileRecordBean. Each write clears the whole file
 * first, so only the last tag written survives; deletData empties the file.
 */
package com.elbenor.tool;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elbenor.bean.FileRecordBean;

import java.util.ArrayList;
import java.util.List;

public class ListDataSave {
	private SharedPreferences preferences; 
	private SharedPreferences.Editor editor;
	
	public ListDataSave(Context context, String fileName){
		preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
		editor = preferences.edit();
	}
	
	public <T> void setDataList (String tag, List<T> datalist) {
		// A null or empty list returns without touching storage, so it cannot overwrite earlier
		// data; deletData is the way to clear.
		if (null == datalist || datalist.size() <= 0) {
			return;
		}
		Gson gson = new Gson();
		String strJson = gson.toJson(datalist);
		editor.clear();
		editor.putString(tag, strJson);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}
	
	public List<FileRecordBean> getDataList(String tag) {
		List<FileRecordBean> datalist = new ArrayList<FileRecordBean>();
		// A missing tag yields a new empty list. The TypeToken fixes the element type, so the
		// stored JSON is always read as FileRecordBean whatever type was written.
		String strJson = preferences.getString(tag, null);
		if(null == strJson ) {
			return datalist;
		}
		Gson gson = new Gson();
		datalist = gson.fromJson(strJson, new TypeToken<List<FileRecordBean>>(){}.getType());
		
		return datalist;
	}

	public void deletData(){
		editor.clear();
		editor.commit();
	}

}
