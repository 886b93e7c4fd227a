/*
 * Stand-in for com.tencent.android.tpush.XGPushBaseReceiver from the Tencent XG push SDK, which
 * no registry here serves. It is a BroadcastReceiver that hands what it receives to the callbacks
 * the app overrides. The intents it understands (the actions are the SDK's; the extras are this
 * stand-in's own):
 *
 *   com.tencent.android.tpush.action.PUSH_MESSAGE     a text message: String extras "content" and
 *                                                     "custom_content" (a JSON object)
 *                                                     -> onTextMessage
 *   com.tencent.android.tpush.action.FEEDBACK         int extra "feedback_type" and int extra
 *                                                     "error_code" (default 0):
 *       1 register           -> onRegisterResult
 *
 * XGPushManager.registerPush sends the register feedback; the other callbacks are the SDK's
 * (their names keep its spelling, "Notifaction") and nothing here sends them.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

    static final String ACTION_PUSH_MESSAGE = "com.tencent.android.tpush.action.PUSH_MESSAGE";
    static final String ACTION_FEEDBACK = "com.tencent.android.tpush.action.FEEDBACK";

    static final String EXTRA_CONTENT = "content";
    static final String EXTRA_CUSTOM_CONTENT = "custom_content";
    static final String EXTRA_FEEDBACK_TYPE = "feedback_type";
    static final String EXTRA_ERROR_CODE = "error_code";

    static final int FEEDBACK_REGISTER = 1;

    public XGPushBaseReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_PUSH_MESSAGE.equals(action)) {
            onTextMessage(context, new XGPushTextMessage(
                    intent.getStringExtra(EXTRA_CONTENT), intent.getStringExtra(EXTRA_CUSTOM_CONTENT)));
        } else if (ACTION_FEEDBACK.equals(action)) {
            if (intent.getIntExtra(EXTRA_FEEDBACK_TYPE, 0) == FEEDBACK_REGISTER) {
                onRegisterResult(context, intent.getIntExtra(EXTRA_ERROR_CODE, 0), new XGPushRegisterResult());
            }
        }
    }

    public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result);

    public abstract void onUnregisterResult(Context context, int errorCode);

    public abstract void onSetTagResult(Context context, int errorCode, String tagName);

    public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

    public abstract void onTextMessage(Context context, XGPushTextMessage message);

    public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult result);

    public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult result);
}
