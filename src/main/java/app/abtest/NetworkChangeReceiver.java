/*
 * Handles connectivity broadcasts by asking ABTestManager to schedule an expiry check, for at most
 * three connected broadcasts per window. The first broadcast this instance receives is dropped,
 * whatever its action. Once retryCount reaches 3, later connected broadcasts schedule nothing.
 * They only test whether more than 24 hours have passed since lastResetTime, and if so they zero
 * the counter, so scheduling resumes on the following broadcast.
 */
package app.abtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {
    //最多尝试3次，超过24小时后重置
    public int retryCount = 0;
    public long lastResetTime = 0;
    //是否忽略第一次网络变化回调
    public boolean ignoreFirst = true;

    public NetworkChangeReceiver() {
        lastResetTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ignoreFirst) {
            ignoreFirst = false;
            return;
        }
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            try {
                if (SdkUtils.isNetworkConnected(context)) {
                    if (retryCount < 3) {
                        // A null manager skips the check but still uses up one of the three
                        // attempts.
                        ABTestManager manager = ABTestManager.getInstance(context, null);
                        if (manager != null) {
                            manager.scheduleExpiryCheck();
                        }
                        retryCount++;
                    } else {
                        long currTime = SystemClock.elapsedRealtime();
                        // 24 * 1000 * 60 * 60 is 86,400,000 ms, which fits in an int;
                        // elapsedRealtime keeps counting through deep sleep.
                        if (Math.abs(lastResetTime - currTime) > 24 * 1000 * 60 * 60) {
                            retryCount = 0;
                            lastResetTime = SystemClock.elapsedRealtime();
                        } else {
                            SdkUtils.logger.d("More than 24 hours of tests");
                        }
                    }
                }
            } catch (Exception e) {
                SdkUtils.logger.e(Log.getStackTraceString(e));
            }
        }
    }

}
