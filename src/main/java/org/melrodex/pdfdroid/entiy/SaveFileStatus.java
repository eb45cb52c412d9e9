package org.melrodex.pdfdroid.entiy;

/** The seal server's answer to a save: its ERROR code and the document's RESULT. */
public class SaveFileStatus {
	private String error;
	private String flag;

	public void setError(String error) {
		this.error = error;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}
}
