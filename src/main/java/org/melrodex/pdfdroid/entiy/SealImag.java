/*
 * Carries one answer to a seal image request, filled by setters from the parsed reply. Callers
 * read back the seal id, name, type and image. The error, code and organisation name are stored
 * but have no getter here.
 */
package org.melrodex.pdfdroid.entiy;

/** The seal server's answer to a seal image request. */
public class SealImag {
	private String error;
	private String sealId;
	private String sealCode;
	private String sealName;
	private String sealType;
	private String sealOrgName;
	/**
	 * The getter returns this same array, not a copy, so changes to it show in every holder.
	 */
	private byte[] sealImg;

	public void setError(String error) {
		this.error = error;
	}

	public String getSealId() {
		return sealId;
	}

	public void setSealId(String sealId) {
		this.sealId = sealId;
	}

	public void setSealCode(String sealCode) {
		this.sealCode = sealCode;
	}

	public String getSealName() {
		return sealName;
	}

	public void setSealName(String sealName) {
		this.sealName = sealName;
	}

	public String getSealType() {
		return sealType;
	}

	public void setSealType(String sealType) {
		this.sealType = sealType;
	}

	public void setSealOrgName(String sealOrgName) {
		this.sealOrgName = sealOrgName;
	}

	public byte[] getSealImg() {
		return sealImg;
	}

	public void setSealImg(byte[] sealImg) {
		this.sealImg = sealImg;
	}
}
