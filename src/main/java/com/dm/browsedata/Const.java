/*
 * Three integer mode constants, 0 to 2, for implementing classes.
 */
package com.dm.browsedata;

public interface Const
{	
	public final int JISQL = 0;
	public final int JMANAGER_EDIT = 1;
	public final int JMANAGER_NOT_EDIT = 2;
}
