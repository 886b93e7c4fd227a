/*
 * A list of servers that only code in this package can add to.
 */
package com.ralleto.sdk;

import java.util.ArrayList;
import java.util.List;

public class NpServerList
{
	public List<NpServer> m_list;
	
    public NpServerList()
    {
         m_list = new ArrayList<NpServer>();
    }
    
    /**
     * Builds each NpServer from its parts, so the same non-null rules apply to name and
     * description.
     */
    void add(long centralID, long localID, String name, String description, int order)
    {
    	m_list.add(new NpServer(centralID, localID, name, description, order));
    }
}
