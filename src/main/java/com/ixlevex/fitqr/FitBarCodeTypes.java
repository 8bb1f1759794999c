/*
 * Describes barcode symbologies as int bit masks and wraps them in objects that also carry a
 * display name and 1D, 2D and commodity flags. Single-type constants hold one bit, group constants
 * OR several together, and each Clear constant is the bitwise complement of its group. Predefined
 * static instances are marked system and ignore add, remove and empty. Instances built by
 * CreateUserCodeTypes, CreateScanCodeTypes or the no-argument constructor are mutable, so a scan
 * selection can start at mask 0 and be grown or trimmed using other instances. getCodeType and
 * hasCodeType test raw masks against these instances by bit overlap.
 */
package com.ixlevex.fitqr;

public final class FitBarCodeTypes {
	public static final int    codeQRStd    = 0x0001; 
	public static final int    codeQRGBT    = 0x0002;
	public static final int    codeDMStd    = 0x0004; 
	public static final int    codeDM000    = 0x0008; 
	public static final int    codePDF417Std= 0x0010; 
	public static final int    codePDF417Mini= 0x0020; 
	public static final int    codeCodabar  = 0x0100; 
	public static final int    codeCode39   = 0x0200; 
	public static final int    codeCode128  = 0x0400; 
	public static final int    codeEAN13    = 0x0800; 
	public static final int    codeEAN8     = 0x1000; 
	public static final int    codei2of5    = 0x2000; 
	public static final int    code2of5     = 0x4000; 
	/**
	 * Each Clear value is the complement of its group; for example 0xCFFC00FF is ~0x3003FF00, so
	 * mask & code1DsClear drops every 1D bit and keeps the rest.
	 */
	public static final int    code1DsClear = 0xCFFC00FF;
	public static final int    code1Ds      = 0x3003FF00;	//codeCodabar ... codeCode93 | codeUPC_A | codeUPC_E | codeDatabar | codeDatabarRSS
	public static final int    code2DsClear = 0xFE2FFFC0;
	/**
	 * code2Ds covers bits 0x3F (the standard and mini or GBT variants of QR, DM and PDF417) plus
	 * the QR structured, QR macro, DM structured and PDF417 structured bits; codeQRJIS is not part
	 * of it.
	 */
	public static final int    code2Ds      = 0x01D0003F;		
	public static final int    codeQRJIS    = 0x00200000;
	public static final int    codeQRStructured = 0x00100000;	///结构化QR码
	public static final int    codeQRMacro  = 0x00400000;     ///微型QR码
	public static final int    codeQRsClear    = 0xFFAFFFFC;
	/**
	 * codeQRs is codeQRStd|codeQRGBT|codeQRStructured|codeQRMacro; codeDMs and codePDF417s
	 * likewise join their two base bits with their structured bit.
	 */
	public static final int    codeQRs       = 0x00500003;
	public static final int    codeDMStructured = 0x00800000;	///结构化DM码
	public static final int    codeDMsClear    = 0xFF7FFFF3;
	public static final int    codeDMs       = 0x0080000C;
	public static final int    codePDF417Structured = 0x01000000;
	public static final int    codePDF417sClear = 0xFEFFFFCF;
	public static final int    codePDF417s  = 0x01000030;	
	/**
	 * codeISBN13, codeISBN10 and codeQRJIS are in neither code1Ds nor code2Ds, so codeAll and the
	 * group checks below do not match them.
	 */
	public static final int    codeISBN13    = 0x00040000;
	public static final int    codeISBN10    = 0x00080000;
	public static final int    codeUPC_A    = 0x00010000;
	public static final int    codeUPC_E    = 0x00020000;
	public static final int    codeCommodityClear = 0xFFFCE7FF;
	public static final int    codeCommodity= 0x00031800;	//codeEAN13|codeEAN8|codeUPC_A|codeUPC_E
	public static final int    codeNCommodityClear = 0xCFFF18FF;
	public static final int    codeNCommodity= 0x3000E700;	//codeCodabar|codeCode39|codeCode128|codei2of5|code2of5|codeCode93|codeDatabar|codeDatabarRSS
	public static final int    codeAll      = 0x31D3FF3F;	//code1Ds|code2Ds

	public static final int    codeCode93  = 0x8000;
	public static final int    codeDatabar = 0x10000000;
	public static final int    codeDatabarRSS = 0x20000000;
	
	public final static int SCAN_MODE_QUICK     = 1;
	public final static int SCAN_MODE_QUALITY   = 2;
	public final static int SCAN_MODE_FULL      = 3;

	public static final FitBarCodeTypes code_None   = new FitBarCodeTypes(0x0000,"unknown", false, false, false);

	// 2d code type
	public static final FitBarCodeTypes code_QRStd  = new FitBarCodeTypes(codeQRStd,"QR码", false, true , false);
	public static final FitBarCodeTypes code_QRGBT  = new FitBarCodeTypes(codeQRGBT,"国标QR",   false, true , false);
	public static final FitBarCodeTypes code_DMStd  = new FitBarCodeTypes(codeDMStd,"DM码(ECC200)",    false, true , false);
	public static final FitBarCodeTypes code_DM000  = new FitBarCodeTypes(codeDM000,"DM(ECC000~140)",    false, true , false);
	public static final FitBarCodeTypes code_PDF417 = new FitBarCodeTypes(codePDF417Std,"PDF417",  false, true , false);
	public static final FitBarCodeTypes code_PDF417Mini=new FitBarCodeTypes(codePDF417Mini, "Mini417", false, true , false);
	public static final FitBarCodeTypes code_2Ds    = new FitBarCodeTypes(code2Ds,    "所有二维码",false, true , false);

	// 1d code type
	public static final FitBarCodeTypes code_Codabar= new FitBarCodeTypes(codeCodabar,"库德条码", true , false ,false);
	public static final FitBarCodeTypes code_Code39 = new FitBarCodeTypes(codeCode39, "三九条码", true , false ,false);
	public static final FitBarCodeTypes code_Code128= new FitBarCodeTypes(codeCode128,"128条码", true , false ,false);
	public static final FitBarCodeTypes code_EAN13  = new FitBarCodeTypes(codeEAN13,  "EAN13商品条码",true, false ,true );
	public static final FitBarCodeTypes code_EAN8   = new FitBarCodeTypes(codeEAN8,   "EAN8商品条码",true, false ,true );
	public static final FitBarCodeTypes code_i2of5  = new FitBarCodeTypes(codei2of5,  "交叉二五条码",true, false ,false);
	public static final FitBarCodeTypes code_2of5   = new FitBarCodeTypes(code2of5,   "工业二五条码",true, false ,false);
	public static final FitBarCodeTypes code_EAN128 = new FitBarCodeTypes(codeCode93,"EAN128码", true , false ,false);
	public static final FitBarCodeTypes code_UPC_A  = new FitBarCodeTypes(codeUPC_A,  "UPC_A商品条码",true , false ,true );
	public static final FitBarCodeTypes code_UPC_E  = new FitBarCodeTypes(codeUPC_E,  "UPC_E商品条码",true , false ,true );
	public static final FitBarCodeTypes code_Code93 = new FitBarCodeTypes(codeCode93,  "Code93",  true , false ,false );
	public static final FitBarCodeTypes code_Databar = new FitBarCodeTypes(codeDatabar,  "Databar",  true , false ,false );
	public static final FitBarCodeTypes code_DatabarRSS = new FitBarCodeTypes(codeDatabarRSS,  "Databar RSS",  true , false ,false );
	
	public static final FitBarCodeTypes code_ISBN13 = new FitBarCodeTypes(codeISBN13,"ISBN13书号码",true, false, true);
	public static final FitBarCodeTypes code_ISBN10 = new FitBarCodeTypes(codeISBN10,"ISBN10书号码",true, false, true);

	// 1d2d
	public static final FitBarCodeTypes code_1Ds    = new FitBarCodeTypes(code1Ds,"所有一维码", true, false, true);
	public static final FitBarCodeTypes code_All    = new FitBarCodeTypes(codeAll,"所有基本条码",true,true, true);
	
	// internal
	public static final FitBarCodeTypes code_QRMacro    = new FitBarCodeTypes(codeQRMacro,"微QR码",   false, true , false);
	public static final FitBarCodeTypes code_QRJIS  	= new FitBarCodeTypes(codeQRJIS,  "JISQR码",  false, true , false);
	public static final FitBarCodeTypes code_QRStructured = new FitBarCodeTypes(codeQRStructured,"宏QR码",  false, true , false);
	
	public static final FitBarCodeTypes code_QRs    = new FitBarCodeTypes(codeQRs,        "全部QR码", false, true , false);
	public static final FitBarCodeTypes code_DMStructured = new FitBarCodeTypes(codeDMStructured,"宏DM码",  false, true , false);
	public static final FitBarCodeTypes code_DMs 		= new FitBarCodeTypes(codeDMs,    "全部DM码", false, true , false);
	public static final FitBarCodeTypes code_PDF417Structured = new FitBarCodeTypes(codePDF417Structured,"宏417条码",  false, true , false);
	public static final FitBarCodeTypes code_PDF417s 			= new FitBarCodeTypes(codePDF417s,     "全PDF417条码",false, true , false);
	/**
	 * 0xC0000 is codeISBN13 | codeISBN10.
	 */
	public static final FitBarCodeTypes code_ISSN   = new FitBarCodeTypes(0xC0000,"ISSN标准刊号", true, false, true);
	public static final FitBarCodeTypes code_Position = new FitBarCodeTypes(codei2of5, "位置条码", true, false, false);
	
	// internal
	public static final FitBarCodeTypes code_2DsAdv    = new FitBarCodeTypes(0x1900008,"二维码附加",   false, false , false);


	public static final FitBarCodeTypes code_1DsClear   = new FitBarCodeTypes(code1DsClear,"清除一维码", false, false ,false);
	public static final FitBarCodeTypes code_QRsClear   = new FitBarCodeTypes(codeQRsClear,    "清除QR码", false, false , false);
	public static final FitBarCodeTypes code_DMsClear   = new FitBarCodeTypes(codeDMsClear,    "清除DM码", false, false , false);
	public static final FitBarCodeTypes code_PDF417sClear = new FitBarCodeTypes(codePDF417sClear,"清除PDF417码",false, false , false);
	public static final FitBarCodeTypes code_2DsClear   = new FitBarCodeTypes(code2DsClear,    "清除二维码",false, false , false);

	// Internal uses
	public static final FitBarCodeTypes code_Products   = new FitBarCodeTypes(codeCommodity,  "商品条码",    true, false , true);
	public static final FitBarCodeTypes code_EANs   	= new FitBarCodeTypes(codeEAN13|codeEAN8, "EAN商品条码",true, false ,true );
	public static final FitBarCodeTypes code_UPCs   	= new FitBarCodeTypes(codeUPC_E|codeUPC_A,   "UPC商品条码",true, false ,true );
	public static final FitBarCodeTypes code_Mobiles    = new FitBarCodeTypes(0x05,            "手机条码",false,  true , false);
	
	/**
	 * Produces a non-system instance with mask 0 and a null name and schemas, so add, remove and
	 * empty all act on it.
	 */
	FitBarCodeTypes() { 
		_mask=0;
		_name=null;
		_isCommodity = false; 
		_is1D = false; 
		_is2D = false;
		_schemas = null; 
		_system = false;
	}
	/**
	 * Maps a raw mask to one representative instance by testing groups and single types in a fixed
	 * order and returning the first one with any overlapping bit, so the order decides ties. For
	 * example, codeEAN13|codeQRStd yields code_QRStd because QR is tested first, and codeEAN13
	 * alone yields code_Products because codeCommodity contains it. codeCode93 yields code_1Ds
	 * because that group is tested before code_Code93, and 0 or codeISBN13 yields code_None.
	 */
	static FitBarCodeTypes getCodeType(int ctype)
	{
		FitBarCodeTypes aBarCodeType = code_None; 

		if (hasCodeType(ctype,code_QRs))
			aBarCodeType = code_QRStd;
		else if (hasCodeType(ctype,code_DMs))
			aBarCodeType = code_DMs;
		else if (hasCodeType(ctype,code_PDF417s))
			aBarCodeType = code_PDF417s;
		else if (hasCodeType(ctype,code_Products))
			aBarCodeType = code_Products;
		else if (hasCodeType(ctype,code_Code39))
			aBarCodeType = code_Code39;
		else if (hasCodeType(ctype,code_Codabar))
			aBarCodeType = code_Codabar;
		else if (hasCodeType(ctype,code_Code128))
			aBarCodeType = code_Code128;
		else if (hasCodeType(ctype,code_EAN13))
			aBarCodeType = code_EAN13;
		else if (hasCodeType(ctype,code_EAN8))
			aBarCodeType = code_EAN8;
		else if (hasCodeType(ctype,code_UPC_A))
			aBarCodeType = code_UPC_A;
		else if (hasCodeType(ctype,code_UPC_E))
			aBarCodeType = code_UPC_E;
		else if (hasCodeType(ctype,code_i2of5))
			aBarCodeType = code_i2of5;
		else if (hasCodeType(ctype,code_2of5))
			aBarCodeType = code_2of5;
		else if (hasCodeType(ctype,code_1Ds))
			aBarCodeType = code_1Ds;
		else if (hasCodeType(ctype,code_Code93))
			aBarCodeType = code_Code93;
		else if (hasCodeType(ctype,code_Databar))
			aBarCodeType = code_Databar;
		else if (hasCodeType(ctype,code_DatabarRSS))
			aBarCodeType = code_DatabarRSS; 
		else
			aBarCodeType = code_None;
		
		return aBarCodeType;
	}
	
	/** 系统预定义类型的私有构造函数，isCommodity 只对一维码有效 */
	private FitBarCodeTypes(int mask,String name, boolean isOneD, boolean is2D, boolean isCommodity) { 
		// Every static instance is built here, which is why _system is true and add, remove and
		// empty leave it unchanged; code_All passes isOneD true, so its commodity flag stays true.
		_mask=mask;
		_name=name; 
		_isCommodity = (isOneD ? isCommodity : false); 
		_is1D = isOneD; 
		_is2D = is2D;
		_schemas = null; 
		_system = true;
	}

	/** 带 schema 的可修改类型构造函数，isCommodity 只对一维码有效 */
	private FitBarCodeTypes(FitBarSchemas schema, int mask, String name, boolean is1D, boolean is2D, boolean isCommodity) { 
		// Reached through CreateUserCodeTypes and CreateScanCodeTypes; _system is false, so the
		// mask may change after construction.
		_mask=mask;
		_name=name; 
		_is1D = is1D; 
		_is2D = is2D;
		_isCommodity = (is1D ? isCommodity : false);
		_schemas = schema;
		_system = false;
	}

	public static FitBarCodeTypes CreateUserCodeTypes(FitBarSchemas schemas, int mask, String name, boolean is1D)
	{
		// The is1D flag lands in the 1D slot and its negation in the 2D slot, so is1D=true builds
		// a type with isOneDimentional() true; isCommodity is always false.
		return new FitBarCodeTypes(schemas, mask, name, is1D, !is1D, false);
	}
	/**
	 * Starts an empty, mutable selection with mask 0 and both dimension flags false; adding
	 * code_QRStd and then code_EAN13 gives 0x0801.
	 */
	public static FitBarCodeTypes CreateScanCodeTypes()
	{
		return new FitBarCodeTypes(FitBarSchemas.Schema_None, 0x0000, "scanCodeTypes", false, false, false);
	}

	FitBarSchemas schemas(){  return _schemas; };  
	/**
	 * hasOneDimentional counts codePDF417s bits along with code1Ds, and hasTwoDimentional counts
	 * only QR and DM bits; these read the current mask, while isOneDimentional and
	 * isTwoDimentional return the flags fixed at construction.
	 */
	public boolean hasOneDimentional(){  return ((_mask & (code1Ds|codePDF417s))!=0); };  
	public boolean hasTwoDimentional(){  return ((_mask & (codeQRs|codeDMs))!=0); };  
	public boolean hasCommidity(){  return ((_mask & codeCommodity)!=0); };  
	public boolean isOneDimentional(){  return _is1D; }  
	public boolean isTwoDimentional(){  return _is2D; }  
	public boolean isCommodity(){  return _isCommodity; }  
	public int mask(){  return _mask; }  
	/**
	 * remove uses this complement to clear exactly this instance's bits.
	 */
	int umask(){  return ~_mask; }   
	public String name(){  return _name; }
	/**
	 * True for the predefined static instances; it guards add, remove and empty so shared
	 * constants keep their masks.
	 */
	private final boolean _system;

	/**
	 * The only non-final field; only add, remove and empty change it, and only on non-system
	 * instances.
	 */
	private int      _mask;      
	private final String   _name;
	private final FitBarSchemas _schemas; 
	private final boolean   _isCommodity; 
	private final boolean   _is1D;
	private final boolean   _is2D;
	
	/**
	 * Tests for any shared bit, not full containment: hasCodeType(codeEAN13, code_Products) is
	 * true even though code_Products also holds EAN8 and UPC bits, and a zero mask on either side
	 * gives false.
	 */
	static final boolean hasCodeType(int codetypes, FitBarCodeTypes aCodeType)
	{
		return (0!=(aCodeType.mask()&codetypes));
	}

    /**
     * ORs in the other instance's bits, so adding a group such as code_QRs sets all four QR bits
     * at once; on a system instance the call does nothing.
     */
    public void add(FitBarCodeTypes aCodeType)
    {
    	if( !_system )
    		_mask |= aCodeType.mask();
    }
    
    /**
     * ANDs with the complement of the other mask, so 0x0C00 minus code_Code128 (0x0400) leaves
     * 0x0800; bits that were not set stay clear, and system instances are left as they are.
     */
    public void remove(FitBarCodeTypes aCodeType)
    {
    	if( !_system )
    		_mask &= aCodeType.umask();
    }
    
    /**
     * Resets a non-system selection to mask 0, after which hasCodeType against it is false for
     * every type.
     */
    public void empty()
    {
    	if( !_system )
    		_mask = 0;
    }
}
