/*
 * Stand-in for com.tencent.android.tpush.XGPushShowedResult from the Tencent XG push SDK, which no registry here
 * serves: a push notification that was shown, handed to XGPushBaseReceiver's callback. The project only uses it as a parameter
 * type, so it carries nothing.
 */
package com.tencent.android.tpush;

public class XGPushShowedResult {

    XGPushShowedResult() {
    }
}
