package com.evneza.train

import android.util.Log

/** 运行日志：引擎加载成败等关键事件写进 logcat，统一 tag 便于过滤。 */
object CrashLog {
    private const val TAG = "EvnezaCrash"

    fun log(msg: String) { Log.i(TAG, msg) }

    fun e(tag: String, msg: String, t: Throwable) { Log.e(TAG, "[$tag] $msg", t) }
}
