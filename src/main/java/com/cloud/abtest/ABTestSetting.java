/*
 * Holds the app id, app key and server choice collected by a Builder and turns them into request
 * URLs. The setting keeps a reference to its Builder rather than copied values, so setter calls
 * made on that Builder after build still change what this setting returns. ABTest.init relies on
 * verifyIllegal as its check, and getBaseUrl picks the endpoint that getTokenUrl and getVariantUrl
 * extend.
 */
package com.cloud.abtest;

import app.abtest.SdkUtils;

import android.text.TextUtils;

/**
 * <pre>
 *     config  : ABTest
 *
 *      * @server test --> 1
 *      * @server pre --> 2
 *      * @server online --> 3
 * </pre>
 */
public class ABTestSetting {

    private static ABTestSetting sABTestSetting;

    private final Builder mBuilder;

    private static final String URL_TEST = "https://api-test.abconfig.example";
    private static final String URL_PRE = "https://api-pre.abconfig.example";
    private static final String URL_ONLINE = "https://api.abconfig.example";

    private ABTestSetting(Builder builder) {
        this.mBuilder = builder;
    }

    /**
     * True when any required value is missing or not positive. For example, appid 12, abServer 0
     * and a non-empty key is illegal because abServer is not positive. A positive abServer outside
     * 1 to 3 passes this check.
     */
    public boolean verifyIllegal() {
        return mBuilder == null
               || mBuilder.appid <= 0
               || mBuilder.abServer <= 0
               || TextUtils.isEmpty(mBuilder.appKey);
    }

    public int getAppid() {
        return mBuilder != null ? mBuilder.appid : 0;
    }

    public String getAppKey() {
        return mBuilder != null ? mBuilder.appKey : "";
    }

    public String getBaseUrl() {
        if (mBuilder == null) {
            return URL_TEST;
        }

        // Values other than the three ABTest server constants fall back to the test URL, so
        // abServer 7 resolves to the test endpoint.
        switch (mBuilder.abServer) {
            case ABTest.SERVER_TEST:
                return URL_TEST;
            case ABTest.SERVER_PRE:
                return URL_PRE;
            case ABTest.SERVER_ONLINE:
                return URL_ONLINE;
            default:
                return URL_TEST;
        }
    }

    public String getTokenUrl() {
        return getBaseUrl() + "/app_key_token";
    }

    public String getVariantUrl() {
        return getBaseUrl() + "/ab";
    }

    /**
     * Builds a {@link ABTestSetting}.
     */
    public static class Builder {
        private int appid;
        private int abServer;
        private boolean isDebug;
        private String appKey;

        /**
         * Sets App id.
         */
        public Builder setAppid(int appid) {
            this.appid = appid;
            return this;
        }

        /**
         * Sets cloud server.
         */
        public Builder setAbServer(int abServer) {
            this.abServer = abServer;
            return this;
        }

        /**
         * Sets app调试开关.
         */
        public Builder setDebug(boolean isDebug) {
            this.isDebug = isDebug;
            return this;
        }

        /**
         * Sets app key.
         */
        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        /**
         * Creates an {@link ABTestSetting} with the arguments supplied to this builder.
         */
        public ABTestSetting build() {
            ABTestSetting setting = new ABTestSetting(this);
            // Every build call passes its debug flag to the log switch of SdkUtils.logger's
            // builder.
            SdkUtils.logger.getBuilder().setLogSwitch(isDebug);
            return setting;
        }
    }
}
