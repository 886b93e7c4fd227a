/*
 * Holds a player's native handle value together with two export callback values. The callback
 * setters and getters pass through to the ExportCallbackInfo created in the constructor, so that
 * object is never null. The handle starts at 0 until SetHandleValue is called.
 */
package com.ralleto.sdk;

public class NpPlayerInfo {
    private long m_Handle;
    private ExportCallbackInfo m_export_callback;

    public NpPlayerInfo() {
        m_export_callback = new ExportCallbackInfo();
        m_Handle = 0;
    }

    public void SetHandleValue(long handle) {
        m_Handle = handle;
    }

    public long GetHandleValue() {
        return m_Handle;
    }
    
    public void setExportCallback(long eventCallback, long osdCallback) {
        m_export_callback.set(eventCallback, osdCallback);
    }
    
    public long getExportEventCallback() {
        return m_export_callback.getEventCallback();
    }
    
    public long getExportOsdCallback() {
        return m_export_callback.getOsdCallback();
    }
}
