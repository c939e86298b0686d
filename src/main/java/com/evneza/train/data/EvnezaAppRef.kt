package com.evneza.train.data

import android.app.Application

/**
 * 全局 Application 引用：让 Prefs / ClaimPrefs 等读写偏好时不必传 Context。
 */
object EvnezaAppRef {
    /**
     * Must be assigned before any Prefs or ClaimPrefs access, or reading throws.
     */
    lateinit var app: Application
}
