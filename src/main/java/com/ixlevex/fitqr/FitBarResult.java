/*
 * Holds one decode outcome: an error code, the decoded symbols, elapsed cost, the pass id and a
 * frame count, all fixed at construction. Most single-value accessors read only the first symbol.
 * They fall back to -1, 0, null or a None constant when the error code is nonzero or the array is
 * null, so callers should check the error code before trusting a value.
 */
package com.ixlevex.fitqr;

public final class FitBarResult
{
	private final int _error,decoderID,_frames,costtimes;
	private final FitBarSymbol[] _symbols;	
	
	/**
	 * Unlike count(), this reports zero whenever the error code is nonzero, even if symbols were
	 * supplied.
	 */
	public int get_Count(){ return _symbols!=null&&_error==0?_symbols.length:0; }
	public FitBarSymbol[] get_Symbols(){ return _symbols; }
	public int get_CostTime(){ return costtimes; }	
	public int get_DecodePass(){ return decoderID; }
	public int get_ErrorCode(){ return _error; }
	
	public int count(){ return _symbols==null?0:_symbols.length; }
	FitBarSymbol[] symbols(){ return _symbols; }
	public int costTimes(){ return costtimes; }
	public int frames(){ return _frames; }
	
	/**
	 * With error 0 and a non-null array, the array must hold at least one element, because index 0
	 * is read without a length check.
	 */
	public String symbolText()
	{ return _error==0&&_symbols!=null?_symbols[0].get_Text():null; }
	
	public byte[] symbolData()
	{ return _error==0&&_symbols!=null?_symbols[0].get_Data():null; }

	public int macro_index(){ return _error==0&&_symbols!=null?_symbols[0].macro_index():-1; }
	public int macro_count(){ return _error==0&&_symbols!=null?_symbols[0].macro_count():0; }
	public int macro_id(){ return _error==0&&_symbols!=null?_symbols[0].macro_id():-1; }
	public byte[] macro_data(){ return null; }
	
	public int decodingPass(){ return decoderID; }
	public int symbolType(){ return _error==0&&_symbols!=null?_symbols[0].get_CodeType():-1; }
	public FitBarCodeTypes symbolCodeTypes()
	{
		return _error!=0?FitBarCodeTypes.code_None:
			(_symbols!=null?_symbols[0].symbolType(): FitBarCodeTypes.code_None); 
	}
	
	public String symbolTypeName()
	{
		return _error!=0?"Unknow":(_symbols!=null?_symbols[0].symbolTypeName():"Unknown"); 
	}
	
	public FitBarCharsets charsets()
	{
		// Unlike the text and macro accessors, this also tolerates a null first element and
		// returns the None charset for it.
		return _error!=0?FitBarCharsets.FITBAR_CHARSET_None:
			(_symbols!=null?(_symbols[0]!=null?_symbols[0].charsets():FitBarCharsets.FITBAR_CHARSET_None):
				FitBarCharsets.FITBAR_CHARSET_None); 
	}

	public FitBarSchemas schemas()
	{
		return _error!=0?FitBarSchemas.Schema_None:
			(_symbols!=null?(_symbols[0]!=null?_symbols[0].schemas():FitBarSchemas.Schema_None):
				FitBarSchemas.Schema_None); 
	}
	
	public FitBarResult(
		int error_code, 
		FitBarSymbol[] symbols, 
		int costtime, 
		int passid,
		int frames)
	{
		_error=error_code;
		_symbols=symbols;
		costtimes=costtime;
		decoderID=passid;
		_frames=frames;
	}
}
