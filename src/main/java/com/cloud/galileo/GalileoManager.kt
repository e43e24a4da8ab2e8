/*
 * Routes A/B-test results to per-layer handler classes. Callers register a class for each layer
 * id. Builder.build initializes ABTest with a listener. On each target-vars string, that listener
 * informs the optional GalileoDataListener and then passes the string to the shared instance. The
 * shared instance parses it with GalileoParser and creates a fresh handler for every registered
 * layer present in the result. Registration must happen before a response arrives, because results
 * are not kept for later registrants.
 */
package com.cloud.galileo

import android.content.Context
import android.util.Log
import com.cloud.abtest.ABTest
import com.cloud.abtest.ABTestListener
import com.cloud.abtest.ABTestSetting
import com.cloud.abtest.ABTestVariant

class GalileoManager private constructor() {
    /**
     * Maps a layer id to its handler class, one class per layer, instantiated anew on each
     * dispatch.
     */
    private val mClassMap = HashMap<Long, Class<out AbstractGalileo?>?>()

    /**
     * Skips parsing when nothing is registered; any parse or dispatch exception is printed and
     * swallowed.
     */
    private fun notifyObserver(response: String?) {
        try {
            if (mClassMap.size > 0) {
                val layerMap = parseAndGetLayerMap(response)
                if (layerMap != null && layerMap.isNotEmpty()) {
                    dispatchToEachObserver(layerMap)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun dispatchToEachObserver(targetVarsMap: Map<Long, GalileoAbData.TargetVars?>?) {
        if (mClassMap.isEmpty() || targetVarsMap.isNullOrEmpty()) {
            return
        }
        // Example: with {5: A, 9: B} registered and a response holding layers 5 and 7, only an A
        // is created; layer 9 is absent and layer 7 is unregistered.
        mClassMap.keys.forEach { key ->
            val targetVars = targetVarsMap[key]
            targetVars?.let { vars ->
                val clazz: Class<out AbstractGalileo?> = mClassMap[key] ?: return@forEach
                try {
                    // newInstance needs an accessible no-argument constructor; a failure is
                    // printed and the remaining layers still dispatch.
                    val galileo = clazz.newInstance()
                    galileo!!.onLoadedInner(vars)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private fun parseAndGetLayerMap(response: String?): Map<Long, GalileoAbData.TargetVars?>? {
        return getDetailData(GalileoParser.parser(response))
    }

    /**
     * Null when parsing failed or the response array was empty, since the parser then leaves
     * targetVarsMap null.
     */
    private fun getDetailData(galileoAbData: GalileoAbData?): Map<Long, GalileoAbData.TargetVars?>? {
        return galileoAbData?.run {
            return data?.run { targetVarsMap }
        }
    }

    fun register(
        layerId: Long,
        clazz: Class<out AbstractGalileo?>?
    ) {
        try {
            // A second registration for the same layer id is ignored, so the first class stays.
            if (!mClassMap.containsKey(layerId)) {
                mClassMap[layerId] = clazz
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    class Builder(private val context: Context) {
        private var appId: Int = 0
        private var abServer: Int = 0
        private var appKey: String? = null
        private var isDebug: Boolean = false
        private var galileoDataListener: GalileoDataListener? = null

        fun setAppId(appId: Int): Builder {
            this.appId = appId
            return this
        }

        fun setABServer(abServer: Int): Builder {
            this.abServer = abServer
            return this
        }

        fun setAppKey(appKey: String): Builder {
            this.appKey = appKey
            return this
        }

        fun setDebugMode(debug: Boolean): Builder {
            this.isDebug = debug
            return this
        }

        fun setGalileoListener(galileoDataListener: GalileoDataListener?): Builder {
            this.galileoDataListener = galileoDataListener
            return this
        }

        /**
         * Unset fields go to ABTest as 0, null and false.
         */
        fun build() {
            val abInfo = ABTestSetting.Builder()
                .setAppid(appId)
                .setAbServer(abServer)
                .setDebug(isDebug).setAppKey(appKey)
                .build()

            ABTest.init(context, abInfo, object : ABTestListener {
                override fun onGetTargetVars(targetVars: String?) {
                    galileoDataListener?.onGetTargetVars(targetVars)
                    // Dispatches through the shared instance, so only classes registered on get
                    // receive it.
                    get.notifyObserver(targetVars)
                }

                override fun onError(error: String?) {
                    galileoDataListener?.onError(error)
                    Log.e("ABTest", "onError error = $error")
                }
            })
        }
    }

    companion object {
        val get: GalileoManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            GalileoManager()
        }

        /**
         * Returns null if obtaining the ABTest instance or the variant throws.
         */
        fun getVariant(context: Context, layerId: Long): ABTestVariant? {
            var abTestVariant: ABTestVariant? = null
            try {
                val abtest: ABTest = ABTest.instance(context)
                abTestVariant = abtest.getVariant(layerId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return abTestVariant
        }
    }
}
