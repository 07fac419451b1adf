/*
 * Result of a version check: a new-version flag, the version name and its download address, read
 * through getters.
 */
package com.evrinia.daydaytobusiness.modle;

/**
 * 版本检查结果
 */
public class VersionInfo {
	private boolean result;	//是否有新版本
	private String version;
	private String version_url;	//新版本下载地址

	public boolean isResult() {
		return result;
	}

	public String getVersion() {
		return version;
	}

	public String getVersion_url() {
		return version_url;
	}
}
