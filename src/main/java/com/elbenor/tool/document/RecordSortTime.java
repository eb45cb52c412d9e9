/*
 * Orders records newest first by comparing rhs's record time to lhs's.
 */
package com.elbenor.tool.document;

import com.elbenor.bean.FileRecordBean;

import java.util.Comparator;

/**
 * 时间排序（新的在前）
 */
public class RecordSortTime implements Comparator<FileRecordBean> {

	@Override
	public int compare(FileRecordBean lhs, FileRecordBean rhs) {
		return rhs.getRecordTime().compareTo(lhs.getRecordTime());
	}

}
