/*
 * Holds the values a server reports about itself, as text, counts and integer flags.
 */
package com.ralleto.sdk;

public class NpServerInfo
{
    public String serverType;
    public String serverVersion;
    public int sessionNumber;
    public int maximumChannel;
    public String modelType;
    public String oemName;

    public int allowSmartGuard;
    public int allowPOS;
    public int allowCounting;
    public int allowEMap;
    public int dbType;

    public NpServerInfo()
    {
        serverType = new String("");
        serverVersion = new String("");
        modelType = new String("");
        oemName = new String("");
        sessionNumber = 0;
        maximumChannel = 0;
        allowSmartGuard = 0;
        allowPOS = 0;
        allowCounting = 0;
        allowEMap = 0;
        dbType = 0;
    }

    /**
     * Quotes the four text fields and lists the seven numbers in declaration order. A new instance
     * gives { "", "", "", "", 0, 0, 0, 0, 0, 0, 0}, with no space before the closing brace.
     */
    @Override
    public String toString()
    {
        String str =
                "{ \"" + serverType + "\", " +
                "\"" + serverVersion + "\", " +
                "\"" + modelType + "\", " +
                "\"" + oemName + "\", " +
                sessionNumber + ", " +
                maximumChannel + ", " +
                allowSmartGuard + ", " +
                allowPOS + ", " +
                allowCounting + ", " +
                allowEMap + ", " +
                dbType +
                "}";

        return str;
    }
}
