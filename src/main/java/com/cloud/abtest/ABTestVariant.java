/*
 * Holds one experiment assignment: the experiment, layer and variant ids plus the JSON object of
 * variables. getVariant converts those variable values to a requested type.
 */
package com.cloud.abtest;

import app.abtest.SdkUtils;

import android.util.Log;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * 类名：ABTestVariant
 * 功能：抽象的变量结构
 */
public class ABTestVariant {

    public long expId;
    public long layerId;
    public long varId;
    public JSONObject variants;

    public ABTestVariant(long expId, long layerId, long varId, JSONObject variants) {
        this.expId = expId;
        this.layerId = layerId;
        this.varId = varId;
        this.variants = variants;
    }

    public ABTestVariant() {
    }

    public JSONObject getVariants() {
        return variants;
    }

    public long getVarId() {
        return varId;
    }

    /**
     * Converts the stored value's text through the type's String constructor. It returns
     * defaultValue when variants is null, the key is absent or the conversion fails. For example,
     * {"n": 3} with Integer.class gives 3, but {"n": 1.5} with Integer.class throws, is logged,
     * and gives the default.
     */
    public <T> T getVariant(@NonNull String key, @NonNull Class<T> qualifier, @NonNull T defaultValue) {
        try {
            if (this.variants == null) return defaultValue;
            if (!this.variants.has(key)) return defaultValue;
            Object value = this.variants.get(key);
            return qualifier.getConstructor(String.class).newInstance(value.toString());
        } catch (Exception e) {
            SdkUtils.logger.e(Log.getStackTraceString(e));
        }
        return defaultValue;
    }
}
