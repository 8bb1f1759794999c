/*
 * Carries one decoded symbol: its code type bits, text, raw bytes and schemas value, plus macro,
 * schema, charset, image and meta fields. The constructor fills only the first four and derives a
 * type name from the type bits. The rest start at defaults, and the package-visible macro fields
 * are left open for other package code to set.
 */
package com.ixlevex.fitqr;

public final class FitBarSymbol 
{	
	private final String text;
	private final byte[] data;
	private final int codeType;		
	private final int schemas;	
	
	private final String codeTypeName;
	private String[] _metas;
	private FitBarSymbol[] _macro_symbols;
	/**
	 * The defaults are index -1, count 1 and id -1, which FitBarResult passes through for its
	 * first symbol.
	 */
	int _macro_id, _macro_count, _macro_index;	
	
	private final FitBarImage _image;
	private final FitBarSchemas _schema;
	private final int _charsets;
	
	/**
	 * Tests bit groups in a fixed order and returns the first match, so priority matters: 0x800
	 * alone gives EAN13, but 0x801 gives QRStd because bit 0x1 falls in the first group.
	 */
	private String type2name(int type)
	{					
		return ((type&0x500003)!=0)?FitBarCodeTypes.code_QRStd.name():
			((type&0x80000C)!=0)?FitBarCodeTypes.code_DMStd.name():
			((type&0x1000030)!=0)?FitBarCodeTypes.code_PDF417.name():
			((type&0x800)!=0)?FitBarCodeTypes.code_EAN13.name():
			((type&0x1000)!=0)?FitBarCodeTypes.code_EAN8.name():		
			((type&0x10000)!=0)?FitBarCodeTypes.code_UPC_A.name():
			((type&0x20000)!=0)?FitBarCodeTypes.code_UPC_E.name():
			((type&0x200)!=0)?FitBarCodeTypes.code_Code39.name():
			((type&0x400)!=0)?FitBarCodeTypes.code_Code128.name():
			((type&0x100)!=0)?FitBarCodeTypes.code_Codabar.name():		
			((type&0x2000)!=0)?FitBarCodeTypes.code_i2of5.name():
			((type&0x4000)!=0)?FitBarCodeTypes.code_2of5.name():			
			FitBarCodeTypes.code_None.name();
	}
	
	public FitBarSymbol(
		int code_type,	
		String txt, 
		byte[] data,
		int schemas)
	{ 			
		codeType=code_type; 
		text=txt;
		this.data=data;
		this.schemas=schemas;
		this.codeTypeName=type2name(code_type);
		
		this._schema=null;
		this._macro_index=-1;
		this._macro_count=1;
		this._macro_id=-1;
		this._macro_symbols=null;
		this._metas=null;					
		this._charsets=0;
		this._image=null;
	}
	
	/**
	 * Concatenates the name, text and schemas with no separators, so a null text appears as the
	 * word null.
	 */
	public String description()
	{ return "Detailed Infors\n"+codeTypeName+text+schemas;}
	
	public int get_CodeType(){ return codeType; }
	public String get_CodeTypeName(){ return codeTypeName; }
	public String get_Text(){ return text; }
	public byte[] get_Data(){ return data; }
	public int get_DataSize(){ return data==null?0:data.length; }
	public int get_Schemas(){ return schemas; }
	public int get_MacroIndex(){ return _macro_index; }
	public int get_MacroID(){ return _macro_id; }
	public int get_MacroCount(){ return _macro_count; }
	
	public String symbolText(){ return text; }
	public byte[] symbolData(){ return data; }
	public int macro_count(){ return _macro_count; }
	public int macro_index(){ return _macro_index; }
	public int macro_id(){ return _macro_id; }
	public FitBarSymbol[] macro_symbols(){ return _macro_symbols; }
	public FitBarSchemas symbolSchema(){ return _schema; }
	public int symbolSchemas(){ return schemas; }
	public FitBarCodeTypes symbolType()
	{ return FitBarCodeTypes.getCodeType(codeType); }	
	/**
	 * This takes a separate path from get_CodeTypeName: it looks the type up in FitBarCodeTypes
	 * rather than returning the name that type2name stored.
	 */
	public String symbolTypeName(){ return FitBarCodeTypes.getCodeType(codeType).name(); }
		
	public FitBarCharsets charsets()
	{ return FitBarCharsets.id2obj(_charsets); }

	public FitBarSchemas schemas()
	{ return _schema; }
	
	public FitBarImage image(){ return _image; }
	public String[] metas(){  return _metas; }
}
