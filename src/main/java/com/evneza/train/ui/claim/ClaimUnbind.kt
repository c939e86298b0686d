/*
 * Unbinds on the IO dispatcher, clears local claim prefs, then re-renders on the caller's context.
 */
package com.evneza.train.ui.claim

import com.evneza.train.api.ClaimApi
import com.evneza.train.data.ClaimPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 注销绑定并清本地状态，随后重新 [ClaimActivity.render]。 */
suspend fun ClaimActivity.unbindAndRender() {
    withContext(Dispatchers.IO) { ClaimApi.unbind() }
    // If the unbind call throws, clearing and rendering are both skipped.
    ClaimPrefs.clear()
    render()
}
