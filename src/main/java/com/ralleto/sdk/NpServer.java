/*
 * Describes one server by ID, name, description and order. It can only be built within this
 * package.
 */
package com.ralleto.sdk;

public class NpServer
{
	public NpIDExt m_id;
    public String m_name;
    public String m_description;
    public int m_order;
	
	NpServer(long centralID, long localID, String name, String description, int order)
	{
		m_id = new NpIDExt(centralID, localID);
		// Both name and description must be non-null, because new String(null) throws.
		m_name = new String(name);
		m_description = new String(description);
        m_order = order;
    }
}
