/*
 * Decodes a PTZ capability bit mask into yes/no answers. SetValue stores the mask. IsSupported
 * maps a public capability index (0–5) onto a private bit and tests it.
 */
package com.ralleto.sdk;

public class NpPTZCapability
{
    /**
     * These private masks are single bits (4, 8, 16, 32, 64). They differ from the public index
     * constants, which are what callers pass.
     */
    private final static long SDK_PTZ_Capability_Pan = 4;
    private final static long SDK_PTZ_Capability_Tilt = 8;
    private final static long SDK_PTZ_Capability_Zoom = 16;
    private final static long SDK_PTZ_Capability_Focus = 32;
    private final static long SDK_PTZ_Capability_Preset = 64;

    public final static int PTZ_Capability_Pan = 0;
    public final static int PTZ_Capability_Tilt = 1;
    public final static int PTZ_Capability_Zoom = 2;
    public final static int PTZ_Capability_Focus = 3;
    public final static int PTZ_Capability_Preset = 4;
    public final static int PTZ_Capability_Home = 5;

    private long m_valueLow = 0;

    public void SetValue(long valueLow, long valueHigh)
    {
        this.m_valueLow = valueLow;
    }

    /**
     * For example, with m_valueLow = 20 (4 | 16), Pan and Zoom return true, while Tilt (bit 8)
     * returns false.
     */
    public boolean IsSupported(int capability)
    {
        switch (capability)
        {
        case PTZ_Capability_Pan:
            return (m_valueLow & SDK_PTZ_Capability_Pan) != 0;

        case PTZ_Capability_Tilt:
            return (m_valueLow & SDK_PTZ_Capability_Tilt) != 0;

        case PTZ_Capability_Zoom:
            return (m_valueLow & SDK_PTZ_Capability_Zoom) != 0;

        case PTZ_Capability_Focus:
            return (m_valueLow & SDK_PTZ_Capability_Focus) != 0;

        case PTZ_Capability_Preset:
            return (m_valueLow & SDK_PTZ_Capability_Preset) != 0;

        // Home has no bit of its own. It is reported whenever any bit is set, so a mask of 64
        // alone still returns true.
        case PTZ_Capability_Home:
            return (0 != m_valueLow);
        }

        // An index outside 0–5 returns false.
        return false;
    }
}
