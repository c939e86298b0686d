/*
 * Stores claim credentials, and the employee and tenant names that come with them, in a private
 * preferences file reached through the global application reference, which must be set before any
 * member is used. Each property reads and writes one key and reads a missing value as an empty
 * string, and each setter commits through its own asynchronous apply. save and clear write the six
 * credential fields in a single edit. deviceId resolves an identifier once and then serves it from
 * the same file.
 */
package com.evneza.train.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings

/** 认领凭据（tid/eid/token）本地存储。 */
object ClaimPrefs {
    private const val NAME = "evneza_claim"
    fun sp(c: Context): SharedPreferences = c.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    var tid: String
        get() = sp(EvnezaAppRef.app).getString("tid", "") ?: ""
        set(v) = sp(EvnezaAppRef.app).edit().putString("tid", v).apply()
    var eid: String
        get() = sp(EvnezaAppRef.app).getString("eid", "") ?: ""
        set(v) = sp(EvnezaAppRef.app).edit().putString("eid", v).apply()
    var token: String
        get() = sp(EvnezaAppRef.app).getString("token", "") ?: ""
        set(v) = sp(EvnezaAppRef.app).edit().putString("token", v).apply()
    var employeeName: String
        get() = sp(EvnezaAppRef.app).getString("employee_name", "") ?: ""
        set(v) = sp(EvnezaAppRef.app).edit().putString("employee_name", v).apply()
    var tenantName: String
        get() = sp(EvnezaAppRef.app).getString("tenant_name", "") ?: ""
        set(v) = sp(EvnezaAppRef.app).edit().putString("tenant_name", v).apply()
    var tenantBrand: String
        get() = sp(EvnezaAppRef.app).getString("tenant_brand", "") ?: ""
        set(v) = sp(EvnezaAppRef.app).edit().putString("tenant_brand", v).apply()
    /**
     * Derived rather than stored, and eid and the names are ignored, so a blank tid or a blank
     * token alone makes this false.
     */
    val bound: Boolean
        get() = tid.isNotBlank() && token.isNotBlank()

    /** 认领缓存：状态与待办列表最近一次的 JSON。 */
    var cachedStatusJson: String
        get() = sp(EvnezaAppRef.app).getString("cached_status", "") ?: ""
        set(v) = sp(EvnezaAppRef.app).edit().putString("cached_status", v).apply()
    var cachedPendingJson: String
        get() = sp(EvnezaAppRef.app).getString("cached_pending", "") ?: ""
        set(v) = sp(EvnezaAppRef.app).edit().putString("cached_pending", v).apply()

    /**
     * 设备识别 id：sp 缓存 > ANDROID_ID > 兜底 "dev_<毫秒戳>"。
     * 把解析出的值回写 sp，之后直接读缓存。
     */
    fun deviceId(): String {
        val c = EvnezaAppRef.app
        val cached = sp(c).getString("device_id", "")
        if (!cached.isNullOrBlank()) return cached
        val raw = Settings.Secure.getString(c.contentResolver, Settings.Secure.ANDROID_ID)
        // With no ANDROID_ID available, a clock reading of 12345 ms yields dev_12345, and caching
        // it stops later calls from minting a different id.
        val resolved = if (raw.isNullOrBlank()) "dev_" + System.currentTimeMillis() else raw
        sp(c).edit().putString("device_id", resolved).apply()
        return resolved
    }

    fun deviceName(): String = Build.MODEL

    fun save(tid: String, eid: String, token: String,
             employeeName: String, tenantName: String, tenantBrand: String) {
        sp(EvnezaAppRef.app).edit()
            .putString("tid", tid).putString("eid", eid).putString("token", token)
            .putString("employee_name", employeeName).putString("tenant_name", tenantName)
            .putString("tenant_brand", tenantBrand)
            .apply()
    }

    fun clear() {
        // Writes blanks rather than removing keys; the getters read them back as empty, so bound
        // turns false.
        sp(EvnezaAppRef.app).edit()
            .putString("tid", "").putString("eid", "").putString("token", "")
            .putString("employee_name", "").putString("tenant_name", "").putString("tenant_brand", "")
            .apply()
    }
}
