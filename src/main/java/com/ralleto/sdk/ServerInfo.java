/*
 * Holds one server's connection settings (type, address, port, user name and password) plus a
 * handle value that is set separately through SetHandleValue. The constructor starts every field
 * at zero or an empty string, and the string getters return a new String built from the stored
 * value rather than the field itself.
 */
package com.ralleto.sdk;

public class ServerInfo
{
	private long				m_Handle;
	private int 				m_Type;
	private String 				m_IPAddress;
	private long 				m_Port;
	private String 				m_UserName;
	private String 				m_Passwd;
	
	public ServerInfo()
	{
		m_Handle		= 0;
		m_Type			= 0;
		m_IPAddress		= new String("");
		m_Port			= 0;
		m_UserName		= new String("");
		m_Passwd		= new String("");		
	}
	
	public void SetServerInfo(int type, String addr, long port, String usr, String pwd)
	{
		m_Type 		= type;
		m_IPAddress = addr;
		m_Port 		= port;
		m_UserName 	= usr;
		m_Passwd 	= pwd;
	}
	
	public int GetType()
	{
		return m_Type;		
	}
	
	public String GetIPAddress()
	{
		return new String(m_IPAddress);		
	}
	
	public long GetPort()
	{
		return m_Port;		
	}
	
	public String GetUserName()
	{
		return new String(m_UserName);		
	}
	
	public String GetPassword()
	{
		return new String(m_Passwd);		
	}
	
	public void SetHandleValue(long ulValue)
	{
		m_Handle = ulValue;		
	}

	public long GetHandleValue()
	{
		return m_Handle;		
	}
}
