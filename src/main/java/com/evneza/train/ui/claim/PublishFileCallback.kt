/*
 * On receiving a video file, copies the item's publish text, then shares that file.
 */
package com.evneza.train.ui.claim

/** 拿到视频文件后的回调:复制发布文案 + 分享到抖音。 */
internal class PublishFileCallback(
    private val activity: ClaimActivity,
    private val item: ClaimActivity.PendingItem,
) : (java.io.File) -> Unit {
    override fun invoke(f: java.io.File) {
        activity.copyPublishText(item)
        // Uses a fixed target package and title.
        activity.shareVideo(f, "com.ss.android.ugc.aweme", "分享到抖音")
    }
}
