/*
 * Stand-in for com.tencent.android.tpush.XGPushRegisterResult from the Tencent XG push SDK, which no registry here
 * serves: the result of XGPushManager.registerPush, handed to XGPushBaseReceiver's callback. The project only uses it as a parameter
 * type, so it carries nothing.
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {

    XGPushRegisterResult() {
    }
}
