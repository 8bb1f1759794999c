/*
 * Holds one shared coupon record (barcode nid, coupon id and seller id) and reports whether a
 * given item id matches the stored barcode.
 */
package com.cyrarex.kaka.privilege;

public class Quan {
	private boolean bGet;
	// 折扣券条码
	private String nid;
	// 券编号
	private String quanId;
	// 卖家编号
	private String sellerId;
	public String getNid() {
		return nid;
	}

	public String getQuanId() {
		return quanId;
	}

	public String getSource() {
		return source;
	}

	public String getSellerId() {
		return sellerId;
	}

	// 数据来源
	private String source;
	
	private Quan()
	{
		
	}
	
	public void setData(String nid, String quanId, String sellerId)
	{
		// The record is replaced only when nid changes, so repeating the same nid keeps the
		// earlier quanId and sellerId.
		if(this.nid == null || !this.nid.equals(nid))
		{
			this.nid = nid;
			this.quanId = quanId;
			this.sellerId = sellerId;
			this.bGet = true;
		}
	}
	
	private static Quan instance;
	public static synchronized Quan getInstance() {
		if (instance == null) {
			instance = new Quan();
		}
		return instance;
	}

	/**
	 * Returns true only after setData has stored a non-null quanId and id equals the stored nid.
	 */
	public boolean isNeedQuanGet(String id) {
		if (bGet && quanId != null) {
			if (nid == null || id == null) {
				return false;
			}

			if (id.equals(nid)) {
				return true;
			}
		}
		return false;
	}
}
