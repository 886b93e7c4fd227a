/*
 * Records whether push-notification registration is on.
 */
package com.ralleto.sdk;

public class NpPNStatus
{
    public boolean m_is_reg;

    public NpPNStatus()
    {
        this.m_is_reg = false;
    }

    /**
     * Any nonzero value counts as registered, so both 1 and -1 set true, and only 0 sets false.
     */
    public void set(int isReg)
    {
        if (isReg == 0)
            this.m_is_reg = false;
        else
            this.m_is_reg = true;
    }
}
