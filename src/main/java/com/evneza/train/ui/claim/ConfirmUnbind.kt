/*
 * Unbinds remotely, then clears the local binding and redraws the activity.
 */
package com.evneza.train.ui.claim

import com.evneza.train.api.ClaimApi
import com.evneza.train.data.ClaimPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ClaimActivity.confirmUnbind() {
    // If unbind throws, the prefs are not cleared and render does not run.
    withContext(Dispatchers.IO) { ClaimApi.unbind() }
    ClaimPrefs.clear()                                  // 清本机本地绑定
    render()
}
