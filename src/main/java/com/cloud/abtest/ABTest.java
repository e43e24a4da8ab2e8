/*
 * Keeps one ABTest per application context in a static map and lets callers look up experiment
 * variants by layer. init validates the setting, records the first app id and application context,
 * and registers a new instance under the class lock. instance returns the registered one, or a new
 * FallbackABTest when the context is null or was never initialised. Each instance wraps the
 * ABTestManager obtained for its context, and getVariant scans that manager's cached variants.
 */
package com.cloud.abtest;

import app.abtest.FallbackABTest;
import app.abtest.SdkUtils;
import app.abtest.ABTestManager;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

/**
 * 类名：ABTest
 * 功能：A/B测试核心类
 */
public class ABTest {
    /**
     * These server selectors are read by ABTestSetting.getBaseUrl; any other value falls back to
     * the test URL there.
     */
    public static final int SERVER_TEST = 1;
    public static final int SERVER_PRE = 2;
    public static final int SERVER_ONLINE = 3;
    /**
     * 激活事件变量key
     **/
    public static final String ABTEST_ACTIVE = "ab_active";
    /**
     * 点击事件变量key
     **/
    public static final String ABTEST_CLICK = "ab_click";
    /**
     * 浏览页面变量key
     **/
    public static final String ABTEST_VIEW = "ab_view";
    /**
     * 通用变量key
     **/
    public static final String ABTEST_COMMON = "ab_common";
    /**
     * KPI变量key
     **/
    public static final String ABTEST_KPI = "ab_kpi";
    /**
     * Keyed by application context, so every Activity or Service of one app maps to the same
     * entry.
     */
    public static final HashMap<Context, ABTest> instances = new HashMap<>(4);
    public static Context appContext = null;
    public static int appId = 0;
    public static final int ABTEST_APPID = 9409;
    public ABTestManager engine;

    public ABTest() {
    }

    /**
     * 构造 ABTest
     */
    public ABTest(Context context, ABTestSetting setting, ABTestListener l) {
        // With a null context, engine stays null and findVariant returns null for every layer.
        if (context != null) {
            engine = ABTestManager.getInstance(context, setting);
            engine.setListener(l);
        }
    }

    /**
     * 初始化
     *
     * @param context 上下文
     */
    public static void init(Context context, ABTestSetting setting, ABTestListener l) {
        if (context == null || setting == null || setting.verifyIllegal()) {
            Log.e(ABTest.class.getSimpleName(), "ABTest call init with illegal parameters");
            return;
        }
        // appId and appContext are set only by the first valid call, and they are written outside
        // the lock.
        if (appId == 0) {
            appId = setting.getAppid();
        }
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }

        synchronized (ABTest.class) {
            context = context.getApplicationContext();
            // Only the first init for each application context creates an instance. For example,
            // init(activity, s1, l1) followed by init(service, s2, l2) in the same app keeps s1
            // and l1 and ignores the second setting and listener.
            if (!instances.containsKey(context)) {
                instances.put(context, new ABTest(context, setting, l));
            }
        }
    }

    /***
     * 获取 ABTest 实例
     *
     * @param context 上下文
     */
    public static ABTest instance(Context context) {
        if (context == null) {
            return new FallbackABTest();
        }
        synchronized (ABTest.class) {
            context = context.getApplicationContext();
            ABTest ab = instances.get(context);
            return ab == null ? new FallbackABTest() : ab;
        }
    }

    /******************************************************************************
     功能: 对外API
     ******************************************************************************/

    /**
     * 获取层下所有变量
     */
    public ABTestVariant getVariant(long layer) {
        return findVariant(layer);
    }

    /******************************************************************************
     功能： 内部方法
     ******************************************************************************/
    public ABTestVariant findVariant(long layer) {
        try {
            if (engine == null) {
                return null;
            }

            // Layer 0 is accepted; only negative layers are rejected.
            if (layer < 0) {
                return null;
            }
            // Returns the first cached variant whose layerId matches. Any exception is logged and
            // gives null.
            Iterator<ABTestVariant> iterator = engine.cache.variants.iterator();
            while (iterator.hasNext()) {
                ABTestVariant variant = iterator.next();
                // 在这一层里
                if (layer == variant.layerId) {
                    return variant;
                }
            }
        } catch (Exception e) {
            try {
                SdkUtils.logger.e(Log.getStackTraceString(e));
            } catch (Exception logError) {
                logError.printStackTrace();
            }
        }
        return null;
    }

}
