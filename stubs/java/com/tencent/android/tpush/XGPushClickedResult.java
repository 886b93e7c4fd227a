/*
 * Stand-in for com.tencent.android.tpush.XGPushClickedResult from the Tencent XG push SDK, which no registry here
 * serves: the result of a tap on a push notification, handed to XGPushBaseReceiver's callback. The project only uses it as a parameter
 * type, so it carries nothing.
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {

    XGPushClickedResult() {
    }
}
