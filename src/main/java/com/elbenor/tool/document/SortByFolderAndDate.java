/*
 * Orders files by kind, then by modification time. When first is true, folders go before files,
 * and after them when false. When second is true, the oldest comes first, and the newest when
 * false.
 */
package com.elbenor.tool.document;

import java.io.File;

/**
 * 文件列表按修改时间排序
 */
public class SortByFolderAndDate implements java.util.Comparator<File> {
	boolean first;
	boolean second;

	public SortByFolderAndDate(boolean first, boolean second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public int compare(File lhs, File rhs) {
		if (first) {
			if (!lhs.isFile() && rhs.isFile()) {
				return -1;
			} else if (lhs.isFile() && !rhs.isFile()) {
				return 1;
			}
		} else if (!lhs.isFile() && rhs.isFile()) {
			return 1;
		} else if (lhs.isFile() && !rhs.isFile()) {
			return -1;
		}

		// Long.compare cannot overflow, which subtracting and casting to int could; equal times
		// give 0.
		int order = Long.compare(lhs.lastModified(), rhs.lastModified());
		return second ? order : -order;
	}
}
