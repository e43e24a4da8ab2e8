/*
 * Static helpers that the A/B test code shares. They include a logger tagged "ABTest", a slot for
 * an SSL socket factory, a lookup of the current process name, and a connectivity test. The
 * process lookup asks the platform directly on API 28 and up. Older versions match this pid
 * against the running process list, and the lookup falls back to the package name. The
 * connectivity test answers false whenever a service, network or capability object is missing or a
 * call throws.
 */
package app.abtest;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.core.log.ObjectLogUtils;

import java.util.List;

import javax.net.ssl.SSLSocketFactory;

public class SdkUtils {

    /**
     * Built once when the class loads, with header info on and border drawing off;
     * NetworkChangeReceiver and isNetworkConnected log through it.
     */
    public static ObjectLogUtils logger = new ObjectLogUtils.Builder()
            .setGlobalTag("ABTest")
            .setLogHeadSwitch(true)
            .setBorderSwitch(false)
            .create();

    /**
     * Starts as null; nothing in this class assigns it.
     */
    public static SSLSocketFactory sslSocketFactory = null;

    /***
     * 获取进程号对应的进程名
     * @return 进程名
     */
    public static String getProcessName(Context context) {
        String processName = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                processName = Application.getProcessName();
            } else {
                // Before API 28 there is no direct call, so the name is found by matching this
                // process's pid.
                int pid = android.os.Process.myPid();
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> runningApps = manager.getRunningAppProcesses();
                if (runningApps != null) {
                    // The loop does not stop at a match, so the last entry with this pid sets the
                    // name.
                    for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
                        if (procInfo.pid == pid) {
                            processName = procInfo.processName;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Covers a null process list, no pid match or a caught exception, so an empty name becomes
        // the package name.
        if (TextUtils.isEmpty(processName)) processName = context.getPackageName();
        return processName;
    }

    public static boolean isNetworkConnected(Context context) {
        // Asks the application context, so the context passed in only needs to reach its
        // application.
        ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager == null) {
            return false;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network mNetwork = mConnectivityManager.getActiveNetwork();
                if (mNetwork == null) {
                    return false;
                }
                NetworkCapabilities mNetworkCapabilities = mConnectivityManager.getNetworkCapabilities(mNetwork);
                if (mNetworkCapabilities == null) {
                    return false;
                }
                // Only the transport type is checked, not whether the network reaches the
                // internet. A network carried only by other transports, such as Bluetooth, counts
                // as not connected.
                return mNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || mNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || mNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        || mNetworkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            } else {
                // Before API 23 the older NetworkInfo state decides.
                NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                if (mNetworkInfo == null) {
                    return false;
                } else {
                    return mNetworkInfo.isConnected();
                }
            }
        } catch (Exception e) {
            // A SecurityException, for example when the network-state permission is missing, ends
            // up here and reads as disconnected.
            logger.e(Log.getStackTraceString(e));
            return false;
        }
    }

}
