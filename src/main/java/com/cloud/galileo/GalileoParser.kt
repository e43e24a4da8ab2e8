/*
 * Parses a JSON array of objects into GalileoAbData keyed by each object's layer_id; returns null
 * for blank input or any parse failure.
 */
package com.cloud.galileo

import org.json.JSONArray
import org.json.JSONObject

object GalileoParser {

    fun parser(galileoStr: String?): GalileoAbData? {
        // json 为空
        if (galileoStr == null || galileoStr.isBlank()) {
            return null
        }

        try {
            val galileoAbData = GalileoAbData()
            // 解析矩阵第1层
            val jsonArray = JSONArray(galileoStr)
            val data = GalileoAbData.Data()
            // An empty array leaves targetVarsMap null while data is still set.
            if (jsonArray.length() > 0) {
                val targetVarsMap = HashMap<Long, GalileoAbData.TargetVars>()
                for (i in 0 until jsonArray.length()) {
                    // A non-object element throws, and the catch returns null for the whole
                    // response.
                    val jsonObj: JSONObject? = jsonArray.getJSONObject(i)
                    jsonObj?.let {
                        val detailData = GalileoAbData.TargetVars()
                        detailData.id = it.optLong("id")
                        detailData.expId = it.optLong("exp_id")
                        // Missing fields default to 0, so entries without layer_id share key 0.
                        detailData.layerId = it.optLong("layer_id")
                        detailData.info = it.optJSONObject("info")
                        // Duplicate layer ids keep the last entry: two objects with layer_id 3 and
                        // ids 1 then 2 leave id 2.
                        targetVarsMap[detailData.layerId] = detailData
                    }
                }
                data.targetVarsMap = targetVarsMap
            }
            galileoAbData.data = data
            return galileoAbData
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }
}
