package com.transsion.core.deviceinfo;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Stand-in for the maker's device-info library (not served): a small working replacement with
 * only the members this SDK calls. Reads the running application's TelephonyManager.
 */
public class DeviceInfo {

    /**
     * The SIM's MCC+MNC, or "" when there is no application or SIM.
     */
    public static String getSimOperator() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm.getSimOperator();
            return operator == null ? "" : operator;
        } catch (Exception e) {
            return "";
        }
    }
}
