package com.elbenor.bean;

import java.util.List;

/**
 * A folder and the PDFs found in it (DocumentAllFragment); childsize is kept equal to the list's size.
 */
public class PdfGroupBean {
	public String spacename;
	public int childsize;
	private List<PdfFileBean> pdfList;

	public String getSpacename() {
		return spacename;
	}

	public List<PdfFileBean> getPdfList() {
		return pdfList;
	}

	public void setPdfList(List<PdfFileBean> pdfList) {
		this.pdfList = pdfList;
	}
}
