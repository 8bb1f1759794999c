/*
 * Names the schemas a decoded symbol can use, each a bit mask and a label, grouped as shared, QR,
 * DM, PDF417 and one-dimensional sets. Masks are not unique: several entries reuse Numeric's 1 or
 * Binary's 2, so a mask alone cannot tell such entries apart. Group entries sum their members'
 * bits, and user schemas can attach a FitBarSchemasProvider for custom encoding and decoding.
 */
package com.ixlevex.fitqr;

public final class FitBarSchemas
{
	//common 
	public static final FitBarSchemas Schema_None=
		new FitBarSchemas(0,"None");
	public static final FitBarSchemas Schema_Numbers=
		new FitBarSchemas(1,"Numeric");	
	public static final FitBarSchemas Schema_Binary=
		new FitBarSchemas(2,"Binary");
	public static final FitBarSchemas Schema_Alphabet=
		new FitBarSchemas(4,"Alphabet");	
	
	//qr 
	public static final FitBarSchemas Schema_GB2312=
		new FitBarSchemas(8,"QR-GB2312");
	public static final FitBarSchemas Schema_SJIS=
		new FitBarSchemas(16,"QR-SJIS");
	/**
	 * 31 is the combination of the five bits above: 1+2+4+8+16.
	 */
	public static final FitBarSchemas Schema_QR=
		new FitBarSchemas(31, "QR-Schemas");		
		
	//dm
	public static final FitBarSchemas Schema_X40=
		new FitBarSchemas(32,"DM-X40");
	public static final FitBarSchemas Schema_Edif=
		new FitBarSchemas(64,"DM-Edif");
	public static final FitBarSchemas Schema_X11=
		new FitBarSchemas(128,"DM-X11");
	public static final FitBarSchemas Schema_ASCII=
		new FitBarSchemas(256,"DM-ASCII");
	public static final FitBarSchemas Schema_Base256=
		new FitBarSchemas(Schema_Binary.mask(),"DM-Base256");
	/**
	 * 482 combines Binary's 2 with the four DM bits: 2+32+64+128+256.
	 */
	public static final FitBarSchemas Schema_DM=
		new FitBarSchemas(482,"DM-Schemas");
		
	
	//pdf417 
	public static final FitBarSchemas Schema_NC=
		new FitBarSchemas(1,"PDF417-NC");
	public static final FitBarSchemas Schema_TC_Upper=
		new FitBarSchemas(512,"PDF417-TC-Upper");
	public static final FitBarSchemas Schema_TC_Lower=
		new FitBarSchemas(1024,"PDF417-TC-Lower");
	public static final FitBarSchemas Schema_TC_Mixed=
		new FitBarSchemas(2048,"PDF417-Mixed");
	public static final FitBarSchemas Schema_TC_Punc=
		new FitBarSchemas(4096,"PDF417-Punc");
	public static final FitBarSchemas Schema_BC=
		new FitBarSchemas(Schema_Binary.mask(),"PDF417-BC");	
	/**
	 * Sums six masks to 1+2+512+1024+2048+4096=7683. The addition equals an OR only because these
	 * bits are distinct; a repeated bit would carry into a neighbouring one.
	 */
	public static final FitBarSchemas Schema_PDF417=
		new FitBarSchemas(
				Schema_NC.mask()+
				Schema_BC.mask()+
				Schema_TC_Upper.mask()+
				Schema_TC_Lower.mask()+
				Schema_TC_Mixed.mask()+
				Schema_TC_Punc.mask(),
			"PDF417-Schemas");

	//other1d
	public static final FitBarSchemas Schema_EAN13=
		new FitBarSchemas(Schema_Numbers.mask(),"EAN13s");
	public static final FitBarSchemas Schema_EAN8=
		new FitBarSchemas(Schema_Numbers.mask(),"EAN8s");
	public static final FitBarSchemas Schema_UPCA=
		new FitBarSchemas(Schema_Numbers.mask(),"UPCAs");
	public static final FitBarSchemas Schema_UPCE=
		new FitBarSchemas(Schema_Numbers.mask(),"UPCEs");
	/**
	 * 3 is Numeric plus Binary (1+2), not a single bit; Code128s below uses the same value.
	 */
	public static final FitBarSchemas Schema_Code39=
		new FitBarSchemas(3,"Code39");
	public static final FitBarSchemas Schema_Codabar=
		new FitBarSchemas(Schema_Numbers.mask(),"Codabars");
	public static final FitBarSchemas Schema_CharsetA=
			new FitBarSchemas(Schema_Binary.mask(),"CharSetA");
	public static final FitBarSchemas Schema_CharsetB=
			new FitBarSchemas(Schema_Binary.mask(),"CharSetB");
	public static final FitBarSchemas Schema_CharsetC=
			new FitBarSchemas(Schema_Binary.mask(),"CharSetC");
	public static final FitBarSchemas Schema_Code128=
			new FitBarSchemas(3,"Code128s");
	public static final FitBarSchemas Schema_i20f5=
		new FitBarSchemas(Schema_Numbers.mask(),"i2of5s");
	public static final FitBarSchemas Schema_2of5=
		new FitBarSchemas(Schema_Numbers.mask(),"2of5s");
	
	private final int _mask;
	private final String _name;
	/**
	 * This is null for every predefined schema and is set only through CreateUserSchemas.
	 */
	private final FitBarSchemasProvider _proc;
	
	int mask(){ return _mask; }
	String name(){ return _name; }
	FitBarSchemasProvider provider(){ return _proc; }
	
	private FitBarSchemas(int mask,String name)
	{ _mask=mask; _name=name; _proc=null; }

	private FitBarSchemas(
		FitBarSchemasProvider proc,
		int mask,String name)
	{ _mask=mask; _name=name; _proc=proc; }

	/**
	 * The id is stored as the mask unchanged, so it may collide with a predefined bit.
	 */
	public static FitBarSchemas CreateUserSchemas(
		FitBarSchemasProvider proc,
		int id,String name)
	{ return new FitBarSchemas(proc,id,name); }

	static FitBarSchemas id2obj(int schemas_id)
	{
		FitBarSchemas result=null;
		
		if (result==null) result=Schema_None;
		
		return result;
	}
}
