/*
 * Enumerates scan modes as a mask and a name, with the predefined ones marked as system modes;
 * isValidMode tests a raw int against them.
 */
package com.ixlevex.fitqr;

public final class FitBarScanModes
{
	public static final FitBarScanModes SCANMODE_DEFAULT =
		new FitBarScanModes(0,"DefaultScan");
		
	public static final FitBarScanModes SCANMODE_QUICK=
		new FitBarScanModes(1,"QuickScan");
	
	public static final FitBarScanModes SCANMODE_QUALITY=
		new FitBarScanModes(2,"QualityScan");
	
	public static final FitBarScanModes SCANMODE_FULL=
		new FitBarScanModes(4,"FullScan");
		
	public static final FitBarScanModes SCANMODE_SYSTEM=
		new FitBarScanModes(8,"SystemScan");

	public static final FitBarScanModes SCANMODE_AUTO=
		new FitBarScanModes(16,"AutoScan");
		
	public static final FitBarScanModes SCANMODE_USER=
		new FitBarScanModes(32,"UserScan");
	
	private final int _mask;
	private final String _name;
	private final boolean _system;
	
	public int mask(){ return _mask; }
	public String name(){ return _name; }
	boolean user(){ return !_system; }

	private FitBarScanModes(int mask,String name)
	{ 
		_mask=mask; 
		_name=name; 
		_system=true;
	}

	private FitBarScanModes(byte[] source)
	{
		_system=false;
		_mask=0;
		_name="User";
	}
	
	public static FitBarScanModes CreateUserScanModes(
		int procid,String config, FitBarDecoder decoder)
	{ return new FitBarScanModes(procid, config); }

	public static FitBarScanModes CreateUserScanModes(byte[] source)
	{ return null; }

	public byte[] DumpUserScanModes()
	{ return null; }
	
	/**
	 * Matches by equality, not by a bit test, so a combined value such as 3 (QUICK plus QUALITY)
	 * matches neither mode.
	 */
	boolean isValid(int mode)
	{ return mode==_mask; }
	
	/**
	 * Accepts only the exact mask of one of six predefined modes: 0, 1, 2, 4, 8 or 16.
	 * SCANMODE_USER's 32 and any combination such as 5 return false.
	 */
	static boolean isValidMode(int mask)
	{
		return SCANMODE_QUICK.isValid(mask)||
			SCANMODE_QUALITY.isValid(mask)||
			SCANMODE_FULL.isValid(mask)||
			SCANMODE_SYSTEM.isValid(mask)||
			SCANMODE_DEFAULT.isValid(mask)||
			SCANMODE_AUTO.isValid(mask);
	}
}
