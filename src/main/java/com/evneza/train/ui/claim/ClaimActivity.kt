package com.evneza.train.ui.claim

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import java.io.File

class ClaimActivity : AppCompatActivity() {
    lateinit var root: View
    data class PendingItem(val materialId: String)
    fun render() {}
    fun showBackfillDialog(item: PendingItem) {}
    fun copyPublishText(item: PendingItem) {}
    fun shareVideo(f: File, pkg: String?, title: String) {}
}
