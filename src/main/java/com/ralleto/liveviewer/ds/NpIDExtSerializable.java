/*
 * Pairs a central id and a local id as one Serializable value; the no-argument constructor sets
 * both to zero.
 */
package com.ralleto.liveviewer.ds;

import java.io.Serializable;

public class NpIDExtSerializable implements Serializable {
	private static final long serialVersionUID = 2168967652904873839L;

	public long centralID;
	public long localID;
	
	public NpIDExtSerializable(long central,long local)
	{
		centralID = central;
		localID = local;
	}
	
	public NpIDExtSerializable()
	{
		centralID = 0;
		localID = 0;
	}
}
