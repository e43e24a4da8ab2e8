/*
 * Keeps a per-process cache of A/B test variants and refreshes it from a server on a background
 * thread. A singleton manager starts a worker HandlerThread whose first message registers a
 * connectivity receiver, reads the advertising id, loads the on-disk cache and initializes
 * GslbSdk, then schedules a delayed check. When the cache has expired, the check POSTs device
 * attributes and the cached revision to the variant URL. Parsed variants, project info and
 * interval are stored in VariantCache, saved as JSON to a file and passed as JSON to the listener.
 * The manager and its inner cache share gaid, setting and listener, and all of them are touched
 * from the worker thread.
 */
package app.abtest;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.cloud.abtest.ABTestListener;
import com.cloud.abtest.ABTestSetting;
import com.cloud.abtest.ABTestVariant;
import com.cloud.galileo.BuildConfig;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.gslb.GslbSdk;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;

import app.adid.DeviceIdProvider;
import app.adid.SslHelper;
import app.adid.DefaultTrustManager;

public class ABTestManager implements Handler.Callback {

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed manager to another thread.
     */
    public static volatile ABTestManager instance;

    /**
     * Only the first call builds the manager; later calls return the same instance and ignore
     * their context and setting arguments.
     */
    public static ABTestManager getInstance(Context context, ABTestSetting setting) {
        if (instance == null) {
            synchronized (ABTestManager.class) {
                if (instance == null) {
                    instance = new ABTestManager(context, setting);
                }
            }
        }
        return instance;
    }

    /**
     * Message codes handled by handleMessage: one-time startup work, and the repeated expiry
     * check.
     */
    private static final int WHAT_INIT = 100;
    private static final int WHAT_CHECK_EMPTY = 101;

    /**
     * Bound to the worker looper, so every message, and with it every cache load, network call and
     * listener callback below, runs on that thread.
     */
    public final Handler handler;
    public final Context context;
    /**
     * Filled on the worker thread from the advertising id, or taken from the cache file when that
     * lookup failed; if it is still empty when a check runs, the worker stops for good.
     */
    public String gaid = null;
    /**
     * Stays null when the constructor receives null; the appid and base URL lookups in the worker
     * would then throw, and the outer catch in handleMessage would log it.
     */
    public ABTestSetting setting;
    public final VariantCache cache;
    public ABTestListener listener;

    /**
     * Returns at once; gaid, cache contents and GslbSdk state are only ready after the queued
     * WHAT_INIT has run on the worker.
     */
    public ABTestManager(Context context, ABTestSetting setting) {
        this.context = context;
        if (setting != null) {
            this.setting = setting;
        }
        cache = new VariantCache();
        HandlerThread workThread = new HandlerThread("ABTest Worker");
        workThread.setPriority(Thread.MAX_PRIORITY);
        workThread.start();
        // This class is the handler's callback, so messages go to handleMessage on the new thread.
        handler = new Handler(workThread.getLooper(), this);
        handler.sendEmptyMessage(WHAT_INIT);
    }

    /**
     * Returns false, which lets the Handler fall through to its own default handleMessage, a no-op
     * here; any exception in either case is caught below and only logged.
     */
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        try {
            switch (msg.what) {
                case WHAT_INIT:
                    SdkUtils.logger.i("-->WHAT_INIT");
                    // A failure to register for connectivity changes is logged and does not stop
                    // the rest of startup.
                    try {
                        IntentFilter filter = new IntentFilter();
                        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                        NetworkChangeReceiver receiver = new NetworkChangeReceiver();
                        context.registerReceiver(receiver, filter);
                    } catch (Exception e) {
                        SdkUtils.logger.e(Log.getStackTraceString(e));
                    }
                    // If the id lookup throws, gaid stays null here and may still be restored from
                    // the cache file by loadCache.
                    try {
                        gaid = DeviceIdProvider.getAdvertisingIdInfo(context).advertisingId;
                    } catch (Exception e) {
                        SdkUtils.logger.e(Log.getStackTraceString(e));
                    }
                    // Loaded before the first check is scheduled, so a cached gaid and revision
                    // are in place when that check runs.
                    cache.loadCache();
                    // The success callback schedules another check; because scheduleExpiryCheck
                    // keeps only one pending message, this collapses with the check scheduled just
                    // below if both fall within the same second.
                    GslbSdk.init(context, new String[]{setting.getBaseUrl()}, new GslbSdk.InitListener() {
                        @Override
                        public void onInitSuccess(Map<String, String> map) {
                            scheduleExpiryCheck();
                        }

                        @Override
                        public void onInitFail() {

                        }
                    });
                    // Scheduled whatever the GslbSdk outcome; a check that finds GslbSdk not ready
                    // simply does nothing, and the success callback schedules a later one.
                    scheduleExpiryCheck();
                    SdkUtils.logger.i("ABTest SDK version is " + BuildConfig.SDK_VERSION);
                    break;
                case WHAT_CHECK_EMPTY:
                    SdkUtils.logger.i("-->WHAT_CHECK_EMPTY");
                    // With no gaid from either the id lookup or the cache, the looper is quit, so
                    // the worker thread ends and further messages to this handler are not
                    // delivered.
                    if (TextUtils.isEmpty(gaid)) {
                        //没有获取到gaid退出全部的逻辑
                        SdkUtils.logger.d("Device gaid is empty, so exit");
                        handler.getLooper().quit();
                        if (listener != null) {
                            listener.onError("Failed to obtain device gaid");
                        }
                        break;
                    }
                    // Offline, or GslbSdk not ready for the base URL: this branch schedules no
                    // retry of its own.
                    if (!SdkUtils.isNetworkConnected(context) ||
                            !GslbSdk.isInitSuccess(setting.getBaseUrl())) {
                        break;
                    }
                    // The update runs synchronously on the worker thread, so the next queued
                    // message waits for the whole network round trip.
                    if (cache.isExpired()) {
                        VariantCache.updateVariants(cache);
                        break;
                    }
                    SdkUtils.logger.d("ABTest data is not expired");
            }
        } catch (Exception e) {
            SdkUtils.logger.e(Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * The hasMessages test keeps at most one check pending; for example, calls at 0 ms and 400 ms
     * produce a single check at 1000 ms.
     */
    public void scheduleExpiryCheck() {// 延迟1秒去检测是否过期
        if (!handler.hasMessages(WHAT_CHECK_EMPTY)) {
            handler.sendEmptyMessageDelayed(WHAT_CHECK_EMPTY, 1000);
        }
    }

    /**
     * Inner class, so each cache belongs to one manager and reaches its context, setting, gaid and
     * listener through outer.
     */
    public class VariantCache {
        public final ABTestManager outer = ABTestManager.this;
        /**
         * Built lazily as filesDir/abtest_<process name>, giving each process its own cache file.
         */
        public String cachePath;
        /**
         * Zero until loaded or fetched; isExpired treats any mismatch with the configured appid as
         * expired.
         */
        public long projectId = 0;
        /**
         * Sent to the server with each request and reset to 0 whenever the full variant set has to
         * be fetched again.
         */
        public long revision;
        /**
         * Zero on a fresh cache; values taken from the server are never below 15 minutes.
         */
        public long intervalMs; // 更新间隔: ms
        public long lastUpdateTime = 0; // 最后更新时间: ms
        /**
         * Copy-on-write, so code iterating the list sees a stable snapshot while an update clears
         * and refills it.
         */
        public List<ABTestVariant> variants = new CopyOnWriteArrayList<>();

        /**
         * Builds the request body, POSTs it, then parses the reply into this cache, saves the file
         * and notifies the listener.
         */
        public static void updateVariants(VariantCache cache) {
            String body = "";
            try {
                JSONObject attributes = new JSONObject()
                        .put("language", Locale.getDefault().getLanguage());
                String simOperator = DeviceInfo.getSimOperator();
                // Country is the first three characters of the SIM operator string, e.g. "46001"
                // gives "460"; empty or shorter values send an empty string.
                attributes.put("country", TextUtils.isEmpty(simOperator) ||
                        simOperator.length() < 3 ? "" : simOperator.substring(0, 3));
                try {
                    PackageInfo pi = cache.outer.context.getPackageManager().getPackageInfo(cache.outer.context.getPackageName(), 0);
                    attributes.put("appVersion", pi.versionName);
                } catch (Exception e) {
                    attributes.put("appVersion", "");
                }
                attributes.put("sdkVersion", BuildConfig.SDK_VERSION);
                // If building the JSON fails, body stays "" and the request is still sent with an
                // empty body.
                JSONObject jsonObject = new JSONObject()
                        .put("project_id", cache.outer.setting.getAppid())
                        .put("gaid", cache.outer.gaid)
                        .put("revision", cache.revision)
                        .put("attributes", attributes);
                body = jsonObject.toString();
            } catch (Exception e) {
                SdkUtils.logger.e(Log.getStackTraceString(e));
            }
            String variantUrl = GslbSdk.getDomain(cache.outer.setting.getVariantUrl(), true);
            String appKey = cache.outer.setting.getAppKey();
            SdkUtils.logger.d("begin net connect: " + body);
            // Code -1 with no data is the default kept when the request throws, and it skips all
            // parsing below.
            HttpResult<String> result = new HttpResult<>(-1, null);
            if (body == null) {
                body = "";
            }
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(variantUrl).openConnection();
                if (connection instanceof HttpsURLConnection) {
                    // The socket factory is created once and stored on SdkUtils for reuse by later
                    // requests; if the TLS context cannot be set up, the connection keeps its
                    // default factory and verifier.
                    if (SdkUtils.sslSocketFactory == null) {
                        SSLContext sslContext = null;
                        try {
                            sslContext = SSLContext.getInstance("TLS");
                            sslContext.init(null, new TrustManager[]{new DefaultTrustManager()}, new SecureRandom());
                        } catch (Exception ignored) {
                        }
                        if (sslContext != null) {
                            SdkUtils.sslSocketFactory = sslContext.getSocketFactory();
                        }
                    }
                    SSLSocketFactory sslSocketFactory = SdkUtils.sslSocketFactory;
                    if (sslSocketFactory != null) {
                        ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
                        ((HttpsURLConnection) connection).setHostnameVerifier(SslHelper.instance);
                    }
                }
                connection.setRequestProperty("accept", "*/*");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Content-Length", String.valueOf(body.length()));
                if (appKey != null) {
                    connection.setRequestProperty("x-api-key", appKey);
                }
                connection.setRequestMethod("POST");
                connection.setReadTimeout(20000);
                connection.setConnectTimeout(30000);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                PrintWriter out = new PrintWriter(connection.getOutputStream());
                // 发送请求体
                out.write(body);
                // flush输出流的缓冲
                out.flush();
                out.close();

                // Reading the response code completes the request and gives the status that
                // decides which stream is read.
                int statusCode = connection.getResponseCode();
                String statusMessage = connection.getResponseMessage();
                SdkUtils.logger.i("url:" + variantUrl + " code:" + statusCode + " " + statusMessage);

                InputStream in;
                BufferedReader bfr = null;
                // Result codes: 0 means a body to parse, 1 a literal "{}", -1 an empty body; only
                // code 0 is parsed below.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    in = connection.getInputStream();
                    bfr = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
                    StringBuilder temp = new StringBuilder();
                    String readLine;
                    while ((readLine = bfr.readLine()) != null) {
                        temp.append(readLine);
                    }
                    String content = temp.toString();
                    if (TextUtils.equals("{}", content)) {
                        result = new HttpResult<>(1, null);
                    } else if (TextUtils.isEmpty(content)) {
                        result = new HttpResult<>(-1, null);
                    } else {
                        result = new HttpResult<>(0, content);
                    }
                } else {
                    in = connection.getErrorStream();
                    bfr = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
                    StringBuilder temp = new StringBuilder();
                    String readLine;
                    while ((readLine = bfr.readLine()) != null) {
                        temp.append(readLine);
                    }
                    String content = temp.toString();
                    result = new HttpResult<>(0, content);
                }
                bfr.close();
                in.close();
            } catch (Throwable e) {
                if (e instanceof UnknownHostException) {
                    SdkUtils.logger.e(e.getMessage());
                } else {
                    SdkUtils.logger.e(Log.getStackTraceString(e));
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            SdkUtils.logger.d("updateVariants response = " + result.data);
            if (result.code == 0) {
                try {
                    JSONObject resp = new JSONObject(result.data);
                    int status = resp.optInt("status");
                    // This is the status field inside the JSON body, not the HTTP status code.
                    if (status == 200) {
                        JSONObject data = resp.optJSONObject("data");
                        if (data != null) {
                            // Cleared before parsing, so a reply with data but no target_vars
                            // leaves the cache with no variants.
                            cache.variants.clear();
                            JSONArray variantsJson = data.optJSONArray("target_vars");
                            if (variantsJson != null) {
                                List<ABTestVariant> vars = new ArrayList<>();
                                for (int i = 0; i < variantsJson.length(); i++) {
                                    JSONObject vj = variantsJson.getJSONObject(i);
                                    // Each entry needs exp_id, layer_id, id and info; a missing
                                    // key throws, and the catch below leaves the list already
                                    // cleared and skips the save.
                                    ABTestVariant abTestVariant = new ABTestVariant(vj.getLong("exp_id"), vj.getLong("layer_id"), vj.getLong("id"), vj.getJSONObject("info"));
                                    vars.add(abTestVariant);
                                }
                                cache.variants.addAll(vars);
                            }
                            // A missing project_info throws here as well, so the listener,
                            // timestamp and save are all skipped.
                            JSONObject projectInfo = data.getJSONObject("project_info");
                            cache.projectId = projectInfo.optLong("id");
                            cache.revision = projectInfo.optLong("revision");
                            // Worked example: interval_seconds 600 gives max(600, 900) = 900, so
                            // 900000 ms; 3600 gives 3600000 ms.
                            cache.intervalMs = Math.max(projectInfo.optLong("interval_seconds"), 15 * 60) * 1000; // 15 * 60 为最小更新间隔时间
                            if (cache.outer.listener != null) {
                                cache.outer.listener.onGetTargetVars(cache.variantsToJson(cache.variants));
                            }
                        } else {
                            // Without data, only a message containing "no new content" re-sends
                            // the current variants; in either case the timestamp below is
                            // refreshed, so the next fetch waits a full interval.
                            String message = resp.optString("message", "");
                            if (message.contains("no new content")) {
                                if (cache.outer.listener != null) {
                                    cache.outer.listener.onGetTargetVars(cache.variantsToJson(cache.variants));
                                }
                            }
                        }
                        cache.lastUpdateTime = System.currentTimeMillis();
                        cache.saveCache();
                    } else {
                        // Any other status maps "illegal api key" to "illegal appkey" for the
                        // listener and leaves lastUpdateTime unchanged.
                        String errorMsg = resp.optString("message", "");
                        if (errorMsg.equals("illegal api key")) {
                            errorMsg = "illegal appkey";
                        }
                        if (cache.outer.listener != null) {
                            cache.outer.listener.onError(errorMsg);
                        }
                    }
                } catch (Exception e) {
                    SdkUtils.logger.e(Log.getStackTraceString(e));
                }
            }
        }

        /**
         * Reads the whole cache file as text, then restores gaid, variants, project id, revision,
         * interval and last update time from it.
         */
        public void loadCache() {
            if (TextUtils.isEmpty(cachePath)) {
                cachePath = outer.context.getFilesDir().getPath() + File.separator + "abtest_" + SdkUtils.getProcessName(outer.context);
            }
            String cacheText = "";
            File cacheFile = new File(cachePath);

            if (cacheFile.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(cacheFile);
                    byte[] buf = new byte[fis.available()];
                    fis.read(buf);
                    cacheText = new String(buf);
                } catch (Exception e) {
                    SdkUtils.logger.e(Log.getStackTraceString(e));
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            if (!TextUtils.isEmpty(cacheText)) {
                try {
                    JSONObject jsonObject = new JSONObject(cacheText);
                    // A missing gaid key throws and stops the whole load; the cached value is used
                    // only when no gaid was obtained at startup.
                    String cacheGaid = jsonObject.getString("gaid");
                    if (TextUtils.isEmpty(this.outer.gaid)) {//开始gaid空
                        this.outer.gaid = cacheGaid;
                    }
                    JSONArray variantsJson = jsonObject.optJSONArray("target_vars");
                    // An empty or missing target_vars array keeps the list as it was, instead of
                    // clearing it.
                    if (variantsJson != null && variantsJson.length() > 0) {
                        List<ABTestVariant> vars = new ArrayList<>();
                        for (int i = 0; i < variantsJson.length(); i++) {
                            JSONObject vj = variantsJson.getJSONObject(i);
                            ABTestVariant abTestVariant = new ABTestVariant(vj.getLong("exp_id"), vj.getLong("layer_id"), vj.getLong("id"), vj.getJSONObject("info"));
                            vars.add(abTestVariant);
                        }
                        this.variants.clear();
                        this.variants.addAll(vars);
                    }
                    projectId = jsonObject.optLong("project_id");
                    // version, interval and lastUpdateTime are required; if one is missing, the
                    // fields already assigned keep their new values and the rest are left as they
                    // were.
                    revision = jsonObject.getLong("version");
                    intervalMs = jsonObject.getLong("interval");
                    lastUpdateTime = jsonObject.getLong("lastUpdateTime");
                    // Thirty days is 2,592,000,000 ms; abs also catches a timestamp in the future,
                    // such as after the clock was moved back, and either case drops the cache and
                    // forces a full fetch.
                    long abs = Math.abs(lastUpdateTime - System.currentTimeMillis());
                    if (abs >= 30L * 24 * 60 * 60 * 1000) {
                        lastUpdateTime = 0;
                        revision = 0;
                        variants.clear();
                        outer.scheduleExpiryCheck();
                    } else if (!isExpired()) {
                        if (outer.listener != null) {
                            outer.listener.onGetTargetVars(variantsToJson(variants));
                        }
                    }
                } catch (Exception e) {
                    SdkUtils.logger.e(Log.getStackTraceString(e));
                }
            }
        }

        /**
         * Writes the same keys loadCache reads, storing revision as "version" and intervalMs as
         * "interval".
         */
        public void saveCache() {
            if (TextUtils.isEmpty(cachePath)) {
                cachePath = outer.context.getFilesDir().getPath() + File.separator + "abtest_" + SdkUtils.getProcessName(outer.context);
            }

            JSONArray variantsJson = new JSONArray();
            try {
                for (ABTestVariant v : variants) {
                    JSONObject vj = new JSONObject().put("exp_id", v.expId)
                            .put("layer_id", v.layerId)
                            .put("id", v.varId)
                            .put("info", v.variants);
                    variantsJson.put(vj);
                }
            } catch (Exception e) {
                SdkUtils.logger.e(Log.getStackTraceString(e));
            }
            FileOutputStream fos = null;
            try {
                JSONObject jsonObject = new JSONObject()
                        .put("gaid", this.outer.gaid)
                        .put("target_vars", variantsJson)
                        .put("project_id", projectId)
                        .put("version", revision)
                        .put("interval", intervalMs)
                        .put("lastUpdateTime", lastUpdateTime);
                // Opening the stream truncates the file, so each save replaces the whole previous
                // content.
                fos = new FileOutputStream(cachePath);
                fos.write(jsonObject.toString().getBytes());
            } catch (Exception e) {
                SdkUtils.logger.e(Log.getStackTraceString(e));
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        /**
         * Besides answering, resets revision to 0 on an appid mismatch so the next request asks
         * for the full set; for example, with interval 900000 and a last update 600000 ms ago, the
         * cache is not expired.
         */
        public boolean isExpired() {
            if (projectId != outer.setting.getAppid()) { // project id 对不上: 过期
                revision = 0;
                return true;
            }
            // abs treats a last update in the future as elapsed time too, so a clock moved back
            // still lets the cache expire.
            return lastUpdateTime == 0 || Math.abs(System.currentTimeMillis() - lastUpdateTime) >= intervalMs;
        }

        /**
         * Produces entries in the same exp_id, layer_id, id and info shape used in the cache file;
         * a null list gives null.
         */
        public final String variantsToJson(List<ABTestVariant> variants) {
            if (variants != null) {
                JSONArray variantsJson = new JSONArray();
                try {
                    for (ABTestVariant v : variants) {
                        JSONObject vj = new JSONObject().put("exp_id", v.expId)
                                .put("layer_id", v.layerId)
                                .put("id", v.varId)
                                .put("info", v.variants);
                        variantsJson.put(vj);
                    }
                } catch (Exception e) {
                    SdkUtils.logger.e(Log.getStackTraceString(e));
                }

                return variantsJson.toString();
            }
            return null;
        }

    }

    /**
     * Plain assignment; callbacks fire on the worker thread, and only those that run after this
     * call reach the listener.
     */
    public void setListener(ABTestListener listener) {
        this.listener = listener;
    }

}
