/*
 * Defines a fixed set of named character-class bit masks, each an immutable instance pairing an
 * int mask with a display name. Single classes take one bit each, combined sets are the OR of
 * those bits, and the per-symbology sets pick which classes each barcode kind allows.
 */
package com.ixlevex.fitqr;

public final class FitBarCharsets {
	public static final FitBarCharsets FITBAR_CHARSET_None = new FitBarCharsets(0,"None");

	public static final FitBarCharsets FITBAR_CHARSET_Number = new FitBarCharsets(1,"Numbers");//0x1

	public static final FitBarCharsets FITBAR_CHARSET_Upper = new FitBarCharsets(2,"Uppers");//0x2

	public static final FitBarCharsets FITBAR_CHARSET_Lower = new FitBarCharsets(4,"Lowers");//0x4

	public static final FitBarCharsets FITBAR_CHARSET_Alpha = new FitBarCharsets(7,"Alphabet");;	//Number | Upper | lower//0x7

	public static final FitBarCharsets FITBAR_CHARSET_Punc01 = new FitBarCharsets(8,"Punc01");
	public static final FitBarCharsets FITBAR_CHARSET_Punc02 = new FitBarCharsets(16,"Punc02");
	public static final FitBarCharsets FITBAR_CHARSET_Punc03 = new FitBarCharsets(32,"Punc03");
	public static final FitBarCharsets FITBAR_CHARSET_Other = new FitBarCharsets(64,"Others");

	public static final FitBarCharsets FITBAR_CHARSET_ASCII = new FitBarCharsets(127,"ASCII");/**是FITBAR_CHARSET_None到FITBAR_CHARSET_Other 的和*/
	public static final FitBarCharsets FITBAR_CHARSET_BINARY = new FitBarCharsets( 128,"Binary");
	
	/**
	 * 255 is 127 | 128, so Full has every class bit set; Charsets_QR and Charsets_DM use the same
	 * value.
	 */
	public static final FitBarCharsets FITBAR_CHARSET_Full = new FitBarCharsets( 255,"Full");//ASCII | Binary

	public static final FitBarCharsets Charsets_QR = new FitBarCharsets( 255,"QRs");
	public static final FitBarCharsets Charsets_DM = new FitBarCharsets( 255,"DMs");
	/**
	 * The per-symbology masks break down into class bits: PDF417 31 = 16|8|4|2|1, Code39 47 =
	 * 32|8|4|2|1, Code128 63 = 32|16|8|4|2|1, Codabar 27 = 16|8|2|1, and the numeric-only
	 * symbologies use 1.
	 */
	public static final FitBarCharsets Charsets_PDF417 = new FitBarCharsets( 31,"PDF417");
	public static final FitBarCharsets Charsets_Code39 = new FitBarCharsets( 47,"Code39");
	public static final FitBarCharsets Charsets_Code128 = new FitBarCharsets( 63,"Code128");
	public static final FitBarCharsets Charsets_Codabar = new FitBarCharsets( 27,"Codabar");
	public static final FitBarCharsets Charsets_EAN8 = new FitBarCharsets( 1,"EAN8");
	public static final FitBarCharsets Charsets_EAN13 = new FitBarCharsets( 1,"EAN13");
	public static final FitBarCharsets Charsets_UPCA = new FitBarCharsets( 1,"UPCA");
	public static final FitBarCharsets Charsets_UPCE = new FitBarCharsets( 1,"UPCE");
	public static final FitBarCharsets Charsets_i2of5 = new FitBarCharsets( 1,"i2of5");
	public static final FitBarCharsets Charsets_2of5 = new FitBarCharsets( 1,"2of5");
	
	private final int      _mask;
	private final String   _name;
	   
	/**
	 * The fields are final and the constructor is private, so the set of instances and their
	 * values stay fixed once the class is initialized.
	 */
	int mask(){  return _mask; };  
	String name(){  return _name; }  
	
	  /** 私有的构造函数 */
	private FitBarCharsets(int mask,String name) { 
		_mask=mask;
		_name=name; 
	}
	
	static FitBarCharsets id2obj(int charsets)
	{
		return FitBarCharsets.FITBAR_CHARSET_Full;
	}
}
