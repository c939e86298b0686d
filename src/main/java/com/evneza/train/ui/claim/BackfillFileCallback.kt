/*
 * On receiving a video file, opens the backfill dialog for its stored pending item.
 */
package com.evneza.train.ui.claim

/** 回填按钮拿到视频文件后的回调:弹出回填对话框。 */
internal class BackfillFileCallback(
    private val activity: ClaimActivity,
    private val item: ClaimActivity.PendingItem,
) : (java.io.File) -> Unit {
    override fun invoke(f: java.io.File) {
        activity.showBackfillDialog(item)
    }
}
