/*
 * One entry of the seal list, filled by setters. Only the seal id and name can be read back; the
 * certificate id, code and IMEI are stored without getters.
 */
package org.melrodex.pdfdroid.entiy;

/** One seal of the seal server's list. */
public class SealList {
	private String certId;
	private String sealId;
	private String name;
	private String code;
	private String imei;

	public void setCertId(String certId) {
		this.certId = certId;
	}

	public String getSealId() {
		return sealId;
	}

	public void setSealId(String sealId) {
		this.sealId = sealId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}
}
