/*
 * Plain date-time fields with no validation or normalisation, filled by a zeroing constructor, a
 * field-by-field copy constructor or one taking each part.
 */
package com.ralleto.sdk;

/**
 * Represents date time
 */
public class NpDateTime {

	public int m_year;
	public int m_month;
	public int m_day;
	public int m_hour;
	public int m_minute;
	public int m_second;
	public int m_milliSecond;
	
	/**
	 * Month and day also start at 0, so a default instance is not a real calendar date.
	 */
	public NpDateTime() {
		m_year = 0;
		m_month = 0;
		m_day = 0;
		m_hour = 0;
		m_minute = 0;
		m_second = 0;
		m_milliSecond = 0;
	}
	
	/**
	 * Copies every field, so later changes to either object do not affect the other; a null
	 * argument throws NullPointerException.
	 */
	public NpDateTime(NpDateTime copy) {
		m_year = copy.m_year;
		m_month = copy.m_month;
		m_day = copy.m_day;
		m_hour = copy.m_hour;
		m_minute = copy.m_minute;
		m_second = copy.m_second;
		m_milliSecond = copy.m_milliSecond;
	}
	
	public NpDateTime(int year, int month, int day, int hour, int minute, int second, int milliSecond) {
		m_year = year;
		m_month = month;
		m_day = day;
		m_hour = hour;
		m_minute = minute;
		m_second = second;
		m_milliSecond = milliSecond;
	}
}
