/*
 * Holds a recording span with start and end sequence numbers. The constructor makes its own ID and
 * date objects from the arguments.
 */
package com.ralleto.sdk;

public class NpSequencedRecord
{
	public NpID m_id;
	public NpDateTime m_start;
	public NpDateTime m_end;
    public int m_start_sequence;
    public int m_end_sequence;
	
	public  NpSequencedRecord(NpID id, NpDateTime start, NpDateTime end, int start_sequence, int end_sequence)
	{
		m_id = new NpID(id);
		// Rebuilds each date field by field, so later changes to the caller's NpDateTime do not
		// affect this record. Both start and end must be non-null.
		m_start = new NpDateTime(start.m_year, start.m_month, start.m_day,
				                 start.m_hour, start.m_minute, start.m_second,
				                 start.m_milliSecond);
		m_end = new NpDateTime(end.m_year, end.m_month, end.m_day, 
				               end.m_hour, end.m_minute, end.m_second,
				               end.m_milliSecond);
        m_start_sequence = start_sequence;
        m_end_sequence = end_sequence;
    }
}
