package com.elbenor.bean;

/**
 * A PDF inside a folder group of DocumentAllFragment.
 */
public class PdfFileBean {
	public String name;
	public String date;
	public String size;
	public String path;
}
