/*
 * Every field is a String, size and creation time included, so any ordering by them is textual:
 * e.g. "9 KB" sorts after "10 KB".
 */
package com.elbenor.bean;

/**
 * One row of the all-PDF list (FileAllPDFAdapter): the file and the folder it lies in.
 */
public class PDFAllShowBean {
	/**
	 * RenameFileDialog rewrites FileName and FilePath together after a rename; the other fields
	 * keep their old values.
	 */
	private String FileName;
	private String FilePath;
	private String FileSize;
	private String FileCreatTime;
	private String FileParentPath;

	public String getFileName() {
		return FileName;
	}

	public void setFileName(String fileName) {
		FileName = fileName;
	}

	public String getFilePath() {
		return FilePath;
	}

	public void setFilePath(String filePath) {
		FilePath = filePath;
	}

	public String getFileSize() {
		return FileSize;
	}

	public void setFileSize(String fileSize) {
		FileSize = fileSize;
	}

	public String getFileCreatTime() {
		return FileCreatTime;
	}

	public void setFileCreatTime(String fileCreatTime) {
		FileCreatTime = fileCreatTime;
	}

	public String getFileParentPath() {
		return FileParentPath;
	}

	public void setFileParentPath(String fileParentPath) {
		FileParentPath = fileParentPath;
	}
}
