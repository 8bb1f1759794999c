/*
 * Shared int status codes: zero means success, positive values report command and license states,
 * and negative values report failures such as bad input, unsupported options or a decoder that is
 * busy or not ready.
 */
package com.ixlevex.fitqr;

public interface FitBarStatusCodes
{
	final static int FITBAR_SC_OK=0;				
	/**
	 * This has the same value as FITBAR_SC_OK, so the two cannot be told apart at runtime.
	 */
	final static int FITBAR_SC_NONE=0;			
	final static int FITBAR_SC_OK_COMMAND=1;
	final static int FITBAR_SC_LIC_OK=2;	
	final static int FITBAR_SC_LIC_PENDING=3;
	final static int FITBAR_SC_LIC_NOT_READY=4;	
	final static int FITBAR_SC_LIC_DEAD=5;
	final static int FITBAR_SC_LIC_REFUSED=6;
	final static int FITBAR_SC_LIC_UNKNOWN_UID=7;	
	final static int FITBAR_SC_LIC_BUSY=8;	

	/**
	 * The negative codes run without gaps from -1 to -19, and the positive ones from 0 to 8.
	 */
	final static int FITBAR_SC_INVALID_IMAGE=-1;			
	final static int FITBAR_SC_INVALID_PARAM=-2;
	final static int FITBAR_SC_INVALID_OPTION_ITEM=-3;	
	final static int FITBAR_SC_INVALID_OPTION=-4;
	final static int FITBAR_SC_INVALID_LIC=-5;
	final static int FITBAR_SC_NO_LIC=-6;

	final static int FITBAR_SC_INVALID_CODE_TYPE=-7;	
	final static int FITBAR_SC_INVALID_CHARSET=-8;
	final static int FITBAR_SC_INVALID_SCHEMA=-9;	
	final static int FITBAR_SC_INVALID_CHAR=-10;	
	final static int FITBAR_SC_DECODER_PAUSED=-11;
	final static int FITBAR_SC_DECODER_BUSY=-12;
	final static int FITBAR_SC_DECODER_NOTREADY=-13;	
	final static int FITBAR_SC_NOT_IMPLEMENT=-14;

	final static int FITBAR_SC_NO_MEMORY=-15;
	final static int FITBAR_SC_INVALID_ENCODING=-16;
	final static int FITBAR_SC_INVALID_IMAGE_SIZE=-17;
	final static int FITBAR_SC_INVALID_LEN=-18;
	final static int FITBAR_SC_NOT_SUPPORT=-19;
}
