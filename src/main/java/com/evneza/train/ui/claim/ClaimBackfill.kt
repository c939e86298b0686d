/*
 * Backfills a pending item's material with a URL on the IO dispatcher, then shows the outcome as a
 * snackbar on the root view.
 */
package com.evneza.train.ui.claim

import com.evneza.train.api.ClaimApi
import com.evneza.train.ui.common.Ui
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 回填一条 url 并提示结果；成功后重新渲染。 */
suspend fun ClaimActivity.backfillAndNotify(item: ClaimActivity.PendingItem, url: String) {
    val ok = withContext(Dispatchers.IO) {
        ClaimApi.backfill(item.materialId, url, "douyin")
    }
    Ui.snack(root, if (ok) "回填成功，老板后台可见" else "回填失败，请重试")
    // A failed backfill leaves the screen unchanged.
    if (ok) render()
}
