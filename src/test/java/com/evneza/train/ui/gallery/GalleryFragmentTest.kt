/*
 * Drives the gallery tab of MainActivity under Robolectric from start to finish. From the empty
 * state it checks that the start button launches the teleprompter. It then inserts two video rows
 * backed by real cache files and checks the two-column grid, the preview launch extras, the share
 * chooser's content URI and a confirmed batch delete that removes both the rows and the files. The
 * gallery view is fetched again through its fragment tag at each step instead of being held.
 * tearDown resets the database after the test.
 */
package com.evneza.train.ui.gallery

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.evneza.train.MainActivity
import com.evneza.train.TestSupport
import com.evneza.train.TestSupport.longPress
import com.evneza.train.TestSupport.tap
import com.evneza.train.TestSupport.texts
import com.evneza.train.TestSupport.waitFor
import com.evneza.train.data.AppDatabase
import com.evneza.train.data.VideoEntity
import com.evneza.train.ui.teleprompter.TeleprompterActivity
import com.evneza.train.ui.video.PreviewActivity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GalleryFragmentTest {
    @After fun tearDown() = TestSupport.resetDb()

    @Test
    fun gridOpensPreviewSharesAndBatchDeletesRowsAndFiles() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tap(main.window.decorView, "作品")
        // A lambda rather than a value, so each call re-finds the fragment by its tag and returns
        // its current view.
        val gallery = { main.supportFragmentManager.findFragmentByTag("作品")!!.requireView() }
        waitFor("empty state") { "还没有作品" in texts(gallery()) }
        tap(gallery(), "开始拍摄")
        assertEquals(TeleprompterActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        val dao = AppDatabase.get(main).videoDao()
        val files = (1..2).map { File(main.cacheDir, "evneza_$it.mp4").apply { writeBytes(ByteArray(8)) } }
        // Row i gets duration 65000·(i+1) and score 70+i. The second row, 作品2, therefore carries
        // 130000 ms and score 71, which the preview intent must pass through unchanged.
        runBlocking { files.forEachIndexed { i, f -> dao.insert(VideoEntity(path = f.path, durationMs = 65000L * (i + 1), scriptTitle = "作品${i + 1}", score = 70 + i, createdAt = 1000L + i)) } }
        waitFor("grid") { "作品2" in texts(gallery()) }
        // Both columns, margins included, fit inside the grid's width.
        val card = TestSupport.findText(gallery(), "作品2")!!.let { v -> generateSequence(v as android.view.View) { it.parent as? android.view.View }.first { it.parent is android.widget.GridLayout } }
        // The card is the first ancestor of the title text whose parent is the GridLayout, so lp
        // below holds the card's own width and margins.
        val grid = card.parent as android.widget.GridLayout
        val lp = card.layoutParams as android.view.ViewGroup.MarginLayoutParams
        assertTrue(2 * (lp.width + lp.leftMargin + lp.rightMargin) <= (grid.parent as android.view.View).width)

        tap(gallery(), "作品2")
        val preview = shadowOf(main).nextStartedActivity
        assertEquals(PreviewActivity::class.java.name, preview.component!!.className)
        // The extras are read under the keys path, duration and score, and are compared as one
        // triple.
        assertEquals(Triple(files[1].path, 130000L, 71), Triple(preview.getStringExtra("path"), preview.getLongExtra("duration", 0), preview.getIntExtra("score", 0)))

        tap(gallery(), "分享")
        val chooser = shadowOf(main).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared stream is a FileProvider content URI under the cache root, built from the
        // second file's name rather than a file path.
        assertEquals("content://com.evneza.train.fileprovider/cache/evneza_2.mp4", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())

        // The long press starts selection on 作品1, and the next tap adds 作品2 instead of opening it,
        // which gives the count of 2.
        longPress(gallery(), "作品1"); tap(gallery(), "作品2")
        assertEquals(true, "已选 2 项" in texts(gallery()))
        tap(gallery(), "删除")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Deletion finishes asynchronously, so the wait needs both an empty table and the
        // empty-state text. After that, every backing file must be gone from disk.
        waitFor("deleted") { runBlocking { dao.latestSnapshot() }.isEmpty() && "还没有作品" in texts(gallery()) }
        files.forEach { assertFalse(it.exists()) }
    }
}
