/*
 * Maps a sort constant to a FileRecordBean comparator: TIME gives newest first, NAME gives
 * file-name order, and DEFAULT or any other value gives null.
 */
package com.elbenor.tool.document;

import com.elbenor.bean.FileRecordBean;

import java.util.Comparator;

/**
 * 文件记录列表的排序方式
 */
public class RecordSortFactory {

	public final static int NAME = 2;

	public final static int TIME = 1;

	public final static int DEFAULT = 3;

	/** 根据排序类型获取记录比较器 */
	public static Comparator<FileRecordBean> getRecordComparator(int sortWay) {
		switch (sortWay) {
		case TIME:
			return new RecordSortTime();
		case NAME:
			return new RecordSortName();
		default:
			return null;
		}
	}

}
