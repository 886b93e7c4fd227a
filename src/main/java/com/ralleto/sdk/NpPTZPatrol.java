/*
 * Holds a PTZ patrol setup: enable flags, group counts and indexes, and an ordered list of patrol
 * groups, each with its own preset points. Callers either replace the whole setup with set, reset
 * it with clear, or build it up with setAttribute, insertGroup and then insertPreset. A group must
 * be inserted before presets can be added to it by index.
 */
package com.ralleto.sdk;

import java.util.ArrayList;
import java.util.List;

public class NpPTZPatrol
{
    public boolean m_is_patrol_start_enable;
    public boolean m_is_patrol_stop_enable;
    public boolean m_is_patrol_enable;
    public int m_max_patrol_group_amount;
    public int m_active_group_index;
    public int m_event_trigger_group_index;

    public List<NpPTZPatrolGroup> m_group;

    public NpPTZPatrol()
    {
        m_group = new ArrayList<NpPTZPatrolGroup>();
    }

        /**
         * Copies the attributes, then rebuilds the group list using the copy constructor. Later
         * edits to either object's groups therefore do not reach the other.
         */
        public void set(NpPTZPatrol newPatrol) {
        // The arguments follow setAttribute's order (active, trigger, amount), which differs from
        // the order the fields are declared in.
        setAttribute(newPatrol.m_is_patrol_start_enable, newPatrol.m_is_patrol_stop_enable,
                        newPatrol.m_is_patrol_enable, newPatrol.m_active_group_index,
                        newPatrol.m_event_trigger_group_index, newPatrol.m_max_patrol_group_amount);
        m_group.clear();

        for (NpPTZPatrolGroup group : newPatrol.m_group) {
            m_group.add(new NpPTZPatrolGroup(group));
        }
    }

        public void clear() {
        setAttribute(false, false, false, 0, 0, 0);
        m_group.clear();
    }

    public void setAttribute(boolean start_enable, boolean stop_enable, boolean enable, int active, int trigger,
            int amount) {
        this.m_is_patrol_start_enable = start_enable;
        this.m_is_patrol_stop_enable = stop_enable;
        this.m_is_patrol_enable = enable;
        this.m_active_group_index = active;
        this.m_event_trigger_group_index = trigger;
        this.m_max_patrol_group_amount = amount;
    }

    /**
     * The round count goes into m_time and the return point into m_next_point. Each new group
     * starts with no presets.
     */
    public void insertGroup(int period, int round, int returnPoint, String name) {
        NpPTZPatrolGroup newGroup = new NpPTZPatrolGroup();
        newGroup.m_period = period;
        newGroup.m_time = round;
        newGroup.m_next_point = returnPoint;
        newGroup.m_name = name;

        m_group.add(newGroup);
    }

    /**
     * Out-of-range indexes are ignored silently. For example, with 2 groups, groupIndex 2 or -1
     * adds nothing.
     */
    public void insertPreset(int groupIndex, int preset) {
        if ((0 <= groupIndex) && (groupIndex < m_group.size())) {
            m_group.get(groupIndex).m_preset_point.add(preset);
        }
    }
}
