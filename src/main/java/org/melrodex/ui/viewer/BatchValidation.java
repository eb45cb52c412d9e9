/*
 * A plain holder for one signature's batch validation result, with every field kept as a string
 * and set and read through matching accessors. ViewerActivity reads the id, the result, the
 * subject and the two times to build one line of its batch list.
 */
package org.melrodex.ui.viewer;

/** One signature of a batch validation: result "0" verified, "1" not. */
public class BatchValidation {
	private String id;
	private String sealType;
	/**
	 * ViewerActivity compares this with "0". Any other value, null included, is shown as a
	 * failure.
	 */
	private String isValidation;
	/**
	 * Shown before validtime, with " / " between them, on the last line of the list entry.
	 */
	private String signTime;
	private String validtime;
	private String subject;
	private String issuer;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSealType() {
		return sealType;
	}

	public void setSealType(String sealType) {
		this.sealType = sealType;
	}

	public String getIsValidation() {
		return isValidation;
	}

	public void setIsValidation(String isValidation) {
		this.isValidation = isValidation;
	}

	public String getSignTime() {
		return signTime;
	}

	public void setSignTime(String signTime) {
		this.signTime = signTime;
	}

	public String getValidtime() {
		return validtime;
	}

	public void setValidtime(String validtime) {
		this.validtime = validtime;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}
}
