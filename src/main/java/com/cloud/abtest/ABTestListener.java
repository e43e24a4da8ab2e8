package com.cloud.abtest;

/**
 * 类名：ABTestListener
 */
public interface ABTestListener {
    /**
     * ABTest加载成功回调
     */
    void onGetTargetVars(final String var);

    /**
     * ABTest加载失败回调
     */
    void onError(final String msg);
}
