package com.cloud.galileo

import com.cloud.abtest.ABTestVariant

/**
 * 获取实验参数变量
 */
fun ABTestVariant.getStringVariant(key: String, defValue: String = ""): String {
    // The cast assumes getVariant returns a String for String::class.java; defValue applies when
    // the key is absent.
    return getVariant(key, String::class.java, defValue) as String
}

/**
 * 获取实验参数变量
 */
fun ABTestVariant.getBooleanVariant(key: String, defValue: Boolean = false): Boolean {
    return getVariant(key, Boolean::class.javaObjectType, defValue) as Boolean
}
