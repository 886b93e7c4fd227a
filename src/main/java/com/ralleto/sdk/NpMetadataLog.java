/*
 * Holds one metadata record: the camera ID, its time, a metadata ID, a code page and a text
 * payload with its length. It is built either from separate values or by copying another record.
 */
package com.ralleto.sdk;

import java.util.Date;

public class NpMetadataLog
{
    public NpID m_camera_id;
    public Date m_metadataTime;
    public int m_metadata_id;
    public int m_codepage;
    public int m_textDataLen;
    public byte[] m_textData;

    public NpMetadataLog(NpID camera_id, Date metadata_time, int metadata_id, int codepage, int textDataLen, byte[] textData) {
        super();
        m_camera_id = camera_id;
        m_metadataTime = metadata_time;
        m_metadata_id = metadata_id;
        m_codepage = codepage;
        // The length is stored as given and is not checked against textData.length.
        m_textDataLen = textDataLen;
        m_textData = textData;
    }
    /**
     * The copy shares the source's NpID, Date and byte array objects, because only the references
     * are copied, so changing the copy's array bytes also changes them in the source.
     */
    public NpMetadataLog(NpMetadataLog metadataLog) {
        super();
        this.m_camera_id = metadataLog.m_camera_id;
        this.m_metadataTime = metadataLog.m_metadataTime;
        this.m_metadata_id = metadataLog.m_metadata_id;
        this.m_codepage = metadataLog.m_codepage;
        this.m_textDataLen = metadataLog.m_textDataLen;
        this.m_textData = metadataLog.m_textData;
    }
}
