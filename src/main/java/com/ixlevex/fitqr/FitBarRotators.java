/*
 * Defines a fixed set of rotation options, each a bit mask with a short name, plus user-defined
 * options that also carry an image processor. The six angle masks are distinct powers of two, so
 * Rotate_All is their sum, 1+2+4+8+16+32=63. Rotate_Auto uses the separate bit 64 and is not part
 * of All.
 */
package com.ixlevex.fitqr;

public final class FitBarRotators
{
	public final static FitBarRotators Rotate_None=
		new FitBarRotators(0,"None");
	public final static FitBarRotators Rotate_90=
		new FitBarRotators(1,"C90");
	public final static FitBarRotators Rotate_180=
		new FitBarRotators(2,"C180");
	public final static FitBarRotators Rotate_270=
		new FitBarRotators(4,"C270");
	
	public final static FitBarRotators Rotate_90A=
		new FitBarRotators(8,"AC90");

	public final static FitBarRotators Rotate_180A=
	    new FitBarRotators(16,"AC180");
	    
	public final static FitBarRotators Rotate_270A=
	    new FitBarRotators(32,"AC270");

	public final static FitBarRotators Rotate_Auto=
	    new FitBarRotators(64,"Auto");

	public final static FitBarRotators Rotate_All=
	    new FitBarRotators(63,"All");

	private int _mask;
	private String _name;
	private FitBarImageProcessor _proc;
	
	int mask(){ return _mask; }
	String name(){ return _name; }
	FitBarImageProcessor imageProcessor(){ return _proc; }
	
	private FitBarRotators(int mask,String name)
	{ _mask=mask; _name=name; _proc=null; }

	private FitBarRotators(
		FitBarImageProcessor proc,
		int mask,String name)
	{ _mask=mask; _name=name; _proc=proc; }

	/**
	 * The id becomes the mask as given, with no check against the predefined bits.
	 */
	public static FitBarRotators CreateUserRotateAngles(
		FitBarImageProcessor proc,
		int id,
		String name)
	{ return new FitBarRotators(proc,id,name); }
}
