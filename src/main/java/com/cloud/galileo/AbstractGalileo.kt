/*
 * Base for per-layer handlers: onLoadedInner ignores null, otherwise copies the experiment, record
 * and layer ids into read-only properties before passing the info object to the subclass's
 * onLoaded, so they are readable there.
 */
package com.cloud.galileo

import org.json.JSONObject

abstract class AbstractGalileo {

    var expId: Long = 0
        private set

    var id: Long = 0
        private set

    var layerId: Long = 0
        private set

    private fun initLayerInfo(targetVars: GalileoAbData.TargetVars) {
        expId = targetVars.expId
        id = targetVars.id
        layerId = targetVars.layerId
    }

    fun onLoadedInner(targetVars: GalileoAbData.TargetVars?) {
        targetVars?.let {
            initLayerInfo(it)
            onLoaded(it.info)
        }
    }

    abstract fun onLoaded(info: JSONObject?)
}
