/*
 * Exposes getVariants to page JavaScript through a WebView bridge. It returns, as a string, the
 * variants JSON for the given layer from the ABTest registered for the stored application context.
 */
package com.cloud.abtest;

import app.abtest.SdkUtils;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * 类名：ABTestJsInterface
 * 功能：JSBridge
 */
public class ABTestJsInterface {
    private Context appContext;

    public ABTestJsInterface(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    @JavascriptInterface
    public String getVariants(long layerId) {
        SdkUtils.logger.d("getVariants layerId = "+layerId);
        if (appContext != null) {
            ABTest ab = ABTest.instance(appContext);
            ABTestVariant variant = ab.getVariant(layerId);
            if (variant != null) {
                if (variant.getVariants() != null) {
                    return variant.getVariants().toString();
                }
            }
        }
        // Also returned when the context was null, when no variant matches the layer, or when that
        // variant's variants object is null.
        return "{}";
    }
}
