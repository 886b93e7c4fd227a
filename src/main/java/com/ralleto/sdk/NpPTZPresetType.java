/*
 * Records how presets can be handled: whether they are set by index, whether all can be cleared at
 * once, and the highest preset number. All three start false or zero.
 */
package com.ralleto.sdk;

public class NpPTZPresetType {

    public boolean m_is_set_preset_by_index = false;
    public boolean m_is_clear_all_preset = false;
    public long m_max_preset_number = 0;

    public void set(boolean is_set_preset_by_index, boolean is_clear_all_preset, long max_preset_number) {
        m_is_set_preset_by_index = is_set_preset_by_index;
        m_is_clear_all_preset = is_clear_all_preset;
        m_max_preset_number = max_preset_number;
    }
}
