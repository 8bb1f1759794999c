/*
 * Describes an encoding by its encoding string, an int oid and a name.
 */
package com.ixlevex.fitqr;

public interface IFitBarEncoding 
{
	String encoding();
	int oid();
	String name();
}
