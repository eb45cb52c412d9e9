package org.melrodex.pdfdroid.entiy;

import java.util.ArrayList;
import java.util.List;

/** The seal server's answer to a seal list request: its ERROR code and the seals. */
public class SignSealList {
	private String error;
	private ArrayList<SealList> seList = new ArrayList<SealList>();

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public ArrayList<SealList> getSeList() {
		return seList;
	}

	public void setSeList(List<SealList> seList) {
		this.seList = new ArrayList<SealList>(seList);
	}
}
