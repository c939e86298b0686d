/*
 * Shares each received video file with a null target package and a fixed title.
 */
package com.evneza.train.ui.claim

/** 拿到视频文件后的回调:不指定目标应用分享视频文件。 */
internal class ShareFileCallback(private val activity: ClaimActivity) : (java.io.File) -> Unit {
    override fun invoke(f: java.io.File) {
        activity.shareVideo(f, null, "分享视频")
    }
}
