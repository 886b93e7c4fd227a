/*
 * Describes a metadata search: a time range, a metadata device, a keyword as bytes, and whether
 * the keyword is a regular expression.
 */
package com.ralleto.sdk;

public class NpMetadataSearchCriterion {
    /**
     * The no-argument form leaves m_keyWord null and turns the regular-expression flag off.
     */
    public NpMetadataSearchCriterion() {
        m_startTime = new NpDateTime();
        m_endTime = new NpDateTime();
        m_metadataDeviceID = new NpID();
        m_usingRE = false;
    }

    /**
     * This form stores the given objects themselves, not copies of them.
     */
    public NpMetadataSearchCriterion(NpDateTime startTime, NpDateTime endTime, NpID metadataDeviceID, byte[] keyWord,
            boolean usingRE) {
        super();
        this.m_startTime = startTime;
        this.m_endTime = endTime;
        this.m_metadataDeviceID = metadataDeviceID;
        this.m_keyWord = keyWord;
        this.m_usingRE = usingRE;
    }

    public NpDateTime m_startTime;
    public NpDateTime m_endTime;
    public NpID m_metadataDeviceID;

    public boolean m_usingRE;
    public byte[] m_keyWord;
}
