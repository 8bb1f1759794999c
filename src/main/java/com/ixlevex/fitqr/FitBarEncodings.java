/*
 * Defines fixed text encodings, each with an id, a charset string and a display label, and builds
 * user-defined encodings on demand. Built-in ids run from 1 to 9. CreateUserEncodings numbers each
 * new encoding from a static counter offset by 4096, so the first is 4097 and user ids stay above
 * the built-in range.
 */
package com.ixlevex.fitqr;

public final class FitBarEncodings implements IFitBarEncoding{

	public final static FitBarEncodings Encoding_OS = new FitBarEncodings(7,"os","系统默认");
	public final static FitBarEncodings Encoding_GBK = new FitBarEncodings(1,"gb2312","中文GBK");
	public final static FitBarEncodings Encoding_UTF8 = new FitBarEncodings(3,"utf8","UTF8编码");
	public final static FitBarEncodings Encoding_Unicode = new FitBarEncodings(4,"unicode","UNICODE");
	public final static FitBarEncodings Encoding_ISO88591 = new FitBarEncodings(2,"iso-8859-1","英文");
	public final static FitBarEncodings Encoding_User = new FitBarEncodings(8,"user","用户定义");
	public final static FitBarEncodings Encoding_SJIS = new FitBarEncodings(5,"sjis","日文SJIS");
	public final static FitBarEncodings Encoding_Library = new FitBarEncodings(6,"library","库默认");
	
	public final static FitBarEncodings Encoding_Auto = new FitBarEncodings(9,"auto","自动识别");

	/**
	 * Counts the user encodings created; it only grows, so each one gets a distinct id.
	 */
	private static int userEncodingsCount=0;
	private final String _name;
	private final int _mask;
	private final String _encoding;

	private FitBarEncodings(int mask,String encoding,String name) {
		_name = name;
		_mask = mask;
		_encoding =encoding;
	}

	public int oid() {
		return _mask;
	}
	
	public String name() {
		return _name;
	}
	public String encoding() {
		return _encoding;
	}	
	
	/**
	 * Returns null for a null or one-character encoding string and leaves the counter unchanged.
	 */
	public final static FitBarEncodings CreateUserEncodings(String encoding,String name){
		FitBarEncodings obj=null;

		if(encoding!=null && encoding.length()>1){
			userEncodingsCount++;
			obj=new FitBarEncodings(userEncodingsCount+4096,encoding,name);
		}
		
		return obj;
	}

}
