/*
 * Compares files in two stages: first puts directories before files when true and after when
 * false; second then orders two files by length, ascending when true and descending when false.
 */
package com.elbenor.tool.document;

import android.annotation.TargetApi;
import android.os.Build;

import java.io.File;

/**
 * 文件列表按大小排序
 */
public class SortByFolderAndSize implements java.util.Comparator<File> {
	public SortByFolderAndSize(boolean first, boolean second) {
		this.first = first;
		this.second = second;
	}

	boolean first;
	boolean second;

	@TargetApi(Build.VERSION_CODES.KITKAT)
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

		// Sizes are compared only when both are files; two directories compare equal, so a stable
		// sort keeps their existing order.
		if (second) {
			if (lhs.isFile() && rhs.isFile()) {
				long lsize = lhs.length();
				long rsize = rhs.length();
				if (lsize < rsize) {
					return -1;
				} else if (lsize == rsize) {
					return 0;
				} else {
					return 1;
				}
			}
		} else if (lhs.isFile() && rhs.isFile()) {
			long lsize = lhs.length();
			long rsize = rhs.length();
			if (lsize < rsize) {
				return 1;
			} else if (lsize == rsize) {
				return 0;
			} else {
				return -1;
			}
		}
		return 0;
	}
}
