/*
 * Serializable holder for a version-check reply: a code, a message, the version, a download
 * address in versionUrl1, a version message and newVersion, all public strings with matching
 * getters and setters.
 */
package com.elbenor.bean;

import java.io.Serializable;

/**
 * 版本检测升级Bean
 * 
 */
@SuppressWarnings("serial")
public class UpdateBean implements Serializable {
	/**
	 * The fields are public and also have accessors, so code reading a field directly sees the
	 * same value a getter returns.
	 */
	public String code;
	public String msg;
	public String version;
	public String versionUrl1;
	public String versionMessage;
	public String newVersion;

	public String getNewVersion() {
		return newVersion;
	}

	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getVersionUrl1() {
		return versionUrl1;
	}

	public void setVersionUrl1(String versionUrl1) {
		this.versionUrl1 = versionUrl1;
	}

	public String getVersionMessage() {
		return versionMessage;
	}

	public void setVersionMessage(String versionMessage) {
		this.versionMessage = versionMessage;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
