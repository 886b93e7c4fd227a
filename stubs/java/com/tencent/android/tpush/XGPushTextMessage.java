/*
 * Stand-in for com.tencent.android.tpush.XGPushTextMessage from the Tencent XG push SDK, which no
 * registry here serves: a text ("pass-through") message handed to
 * XGPushBaseReceiver.onTextMessage.
 */
package com.tencent.android.tpush;

public class XGPushTextMessage {

    private final String content;
    private final String customContent;

    XGPushTextMessage(String content, String customContent) {
        this.content = content;
        this.customContent = customContent;
    }

    /** The message text (null if the message had none). */
    public String getContent() {
        return content;
    }

    /** The custom key/values as a JSON object string; "{}" if the message had none. */
    public String getCustomContent() {
        return customContent == null ? "{}" : customContent;
    }
}
