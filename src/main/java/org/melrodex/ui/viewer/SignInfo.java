/*
 * Holds the details of one signature annotation: its rectangle, flag, date, reason, contact,
 * location and certificate subject and issuer. readSignInfo copies these into a message bundle.
 */
package org.melrodex.ui.viewer;

import android.graphics.Rect;

public class SignInfo {
	
	private Rect rect;
	/**
	 * A boxed Integer that stays null until setFlag is called, so unboxing getFlag before then
	 * throws.
	 */
	private Integer flag;
	private String signDate;
	private String signReason;
	private String contactInfo;
	private String location;
	private String cert_subject;
	private String cert_issuer;


	/**
	 * Builds a new Rect on each call and replaces any earlier one.
	 */
	public void setRect(int left,int top,int right,int bottom){
		rect = new Rect(); 
		rect.left=left;
		rect.top=top;
		rect.right=right;
		rect.bottom=bottom;
		
	}
	
	/**
	 * Keeps the caller's Rect reference as is.
	 */
	public void setRect(Rect rect){
		this.rect=rect;
		
	}
	public Rect getRect(){
		return rect;
		
	}


	public Integer getFlag() {
		return flag;
	}


	public void setFlag(int flag) {
		this.flag = flag;
	}

	public String getSignDate() {
		return signDate;
	}


	public void setSignDate(String signDate) {
		this.signDate = signDate;
	}


	public String getSignReason() {
		return signReason;
	}


	public void setSignReason(String signReason) {
		this.signReason = signReason;
	}


	

	public String getContactInfo() {
		return contactInfo;
	}


	public void setContactInfo(String contactInfo) {
		this.contactInfo = contactInfo;
	}


	public String getLocation() {
		return location;
	}


	public void setLocation(String location) {
		this.location = location;
	}


	public String getCert_subject() {
		return cert_subject;
	}


	public void setCert_subject(String cert_subject) {
		this.cert_subject = cert_subject;
	}


	public String getCert_issuer() {
		return cert_issuer;
	}


	public void setCert_issuer(String cert_issuer) {
		this.cert_issuer = cert_issuer;
	}

}
