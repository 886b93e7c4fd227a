/*
 * Holds one patrol group's period, round count, next point, name and ordered preset numbers. It
 * can be created empty or as an independent copy of another group.
 */
package com.ralleto.sdk;

import java.util.ArrayList;
import java.util.List;

public class NpPTZPatrolGroup
{
    public int m_period;
    public int m_time;
    public int m_next_point;
    public String m_name;

    public List<Integer> m_preset_point;

    public NpPTZPatrolGroup()
    {
        m_name = new String("");
        m_preset_point = new ArrayList<Integer>();
    }

        /**
         * Builds a new preset list so the copy and the source can change on their own. m_name must
         * not be null here, or new String throws.
         */
        public NpPTZPatrolGroup(NpPTZPatrolGroup newNpPTZPatrolGroup) {
        this.m_period = newNpPTZPatrolGroup.m_period;
        this.m_time = newNpPTZPatrolGroup.m_time;
        this.m_next_point = newNpPTZPatrolGroup.m_next_point;
        this.m_name = new String(newNpPTZPatrolGroup.m_name);

        this.m_preset_point = new ArrayList<Integer>();

    for (Integer value : newNpPTZPatrolGroup.m_preset_point)
        this.m_preset_point.add(new Integer(value));
    }
}
