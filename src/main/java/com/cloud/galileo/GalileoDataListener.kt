/*
 * Callbacks receiving the raw target-vars string or an error message.
 */
package com.cloud.galileo

interface GalileoDataListener {
    /**
     * 获取展位信息
     */
    fun onGetTargetVars(targetVars: String?)

    /**
     * 错误信息
     */
    fun onError(error: String?)
}
