/*
 * Orders file records by the last segment of their file path using String.compareTo, so uppercase
 * names sort before lowercase ones.
 */
package com.elbenor.tool.document;

import com.elbenor.bean.FileRecordBean;

import java.io.File;
import java.util.Comparator;

/**
 * 按文件名排序
 */
public class RecordSortName implements Comparator<FileRecordBean> {

	@Override
	public int compare(FileRecordBean lhs, FileRecordBean rhs) {
		File routh = new File(lhs.getFilepath());// 通过路劲获取文件
		File routh1 = new File(rhs.getFilepath());
		return routh.getName().compareTo(routh1.getName());// 名字排序
	}

}
