package com.evneza.train

import android.app.Application
import com.evneza.train.data.EvnezaAppRef

/** 应用入口：最先登记全局 Application，Prefs / ClaimPrefs 由此读写。 */
class EvnezaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        EvnezaAppRef.app = this
    }
}
