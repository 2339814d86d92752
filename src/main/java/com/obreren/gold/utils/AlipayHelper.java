/*
 * Runs an Alipay payment for a signed order string and reports the outcome to one of three
 * callbacks on the UI thread.
 */
package com.obreren.gold.utils;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

public class AlipayHelper {

    public interface PayResultCallback {
        void onPaySuccess();

        void onPayFailed(String reason);

        void onPayCancel();
    }

    /**
     * payV2 会阻塞，所以在子线程调用；结果回到 UI 线程。9000 成功，6001 取消，其余为失败。
     */
    public static void startAlipay(Activity activity, String orderStr, PayResultCallback callback) {
        new Thread(() -> {
            PayTask payTask = new PayTask(activity);
            Map<String, String> result = payTask.payV2(orderStr, true);
            // resultStatus is a string code; anything other than the success and cancel codes,
            // including a missing status, goes to onPayFailed with the memo text, which may be
            // null.
            String resultStatus = result.get("resultStatus");
            activity.runOnUiThread(() -> {
                if ("9000".equals(resultStatus)) {
                    callback.onPaySuccess();
                } else if ("6001".equals(resultStatus)) {
                    callback.onPayCancel();
                } else {
                    callback.onPayFailed(result.get("memo"));
                }
            });
        }).start();
    }
}
