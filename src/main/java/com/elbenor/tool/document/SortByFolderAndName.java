/*
 * Compares files in two stages: first puts directories before files when true and after when
 * false; for two of the same kind, second picks ascending or descending name order.
 */
package com.elbenor.tool.document;

import java.io.File;

/**
 * 文件列表按名称排序
 */
public class SortByFolderAndName implements java.util.Comparator<File> {
	boolean first;
	boolean second;

	public SortByFolderAndName(boolean first, boolean second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public int compare(File object1, File object2) {
		if (this.first) {
			if (!object1.isFile() && object2.isFile()) {
				return -1;
			} else if (object1.isFile() && !object2.isFile()) {
				return 1;
			}
		} else if (!object1.isFile() && object2.isFile()) {
			return 1;
		} else if (object1.isFile() && !object2.isFile()) {
			return -1;
		}

		if (this.second) {
			// XOR is false only when both items are files or both are not.
			if (!(object1.isFile() ^ object2.isFile())) {
				return object1.getName().compareTo(object2.getName());
			}
		} else if (!(object1.isFile() ^ object2.isFile())) {
			return -object1.getName().compareTo(object2.getName());
		}

		return 0;
	}
}
