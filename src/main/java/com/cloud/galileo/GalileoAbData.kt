/*
 * Holds parsed A/B results: Data maps a layer id to the TargetVars carrying that layer's ids and
 * info JSON.
 */
package com.cloud.galileo

import org.json.JSONObject

class GalileoAbData {

    var data: Data? = null

    class Data {
        var targetVarsMap: Map<Long, TargetVars>? = null
    }

    class TargetVars {
        var id: Long = 0
        var expId: Long = 0
        var layerId: Long = 0
        var info: JSONObject? = null
    }
}
