/*
 * Holds one entry of the share list: its display name, the platform it shares to and the executor
 * that performs the share. ShareAppFinder sets all three through setters, which store values
 * without checks.
 */
package com.ut.share.data;

import com.ut.share.SharePlatform;
import com.ut.share.executor.ShareExecutor;

/**
 * 需要分享的应用列表信息
 * 
 */
public class ShareAppInfo {
	/**
	 * 应用名称
	 */
	private String name;

	/**
	 * 应用分享平台
	 */
	private SharePlatform spt;

	private ShareExecutor mExecutor;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SharePlatform getSpt() {
		return spt;
	}

	public void setSpt(SharePlatform spt) {
		this.spt = spt;
	}

	/**
	 * @return the mExecutor
	 */
	public ShareExecutor getExecutor() {
		return mExecutor;
	}

	/**
	 * @param mExecutor the mExecutor to set
	 */
	public void setExecutor(ShareExecutor mExecutor) {
		this.mExecutor = mExecutor;
	}

}
