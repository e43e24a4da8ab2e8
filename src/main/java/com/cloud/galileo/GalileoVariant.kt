package com.cloud.galileo

import com.cloud.abtest.ABTestVariant

/**
 * 获取实验参数变量
 */
fun ABTestVariant.getStringVariant(key: String, defValue: String = ""): String {
    // defValue applies when the key is absent.
    return getVariant(key, String::class.java, defValue)
}

/**
 * 获取实验参数变量
 */
fun ABTestVariant.getBooleanVariant(key: String, defValue: Boolean = false): Boolean {
    return getVariant(key, Boolean::class.javaObjectType, defValue)
}
