package com.elbenor.bean;

/**
 * One opened file in the read history, stored by ListDataSave as JSON under "azt-FileRecordBean".
 */
public class FileRecordBean {
	private String filepath;
	/** "yyyy-MM-dd HH:mm:ss", so the text order is the time order (RecordSortTime). */
	public String recordTime;

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public String getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(String recordTime) {
		this.recordTime = recordTime;
	}
}
