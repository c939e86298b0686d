/*
 * Exercises the script library tab. It covers creating scripts through an edit dialog,
 * newest-first ordering, mirroring on the home tab, editing in place, polishing through the
 * configured server, launching the teleprompter, and single and batch deletes. open runs before
 * every test: it builds MainActivity, points Prefs.serverUrl at TestSupport.SERVER and switches to
 * the library tab. Dialog helpers re-read latestDialogRoot on each call, so they always act on the
 * newest dialog.
 */
package com.evneza.train.ui.library

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import com.evneza.train.MainActivity
import com.evneza.train.TestSupport
import com.evneza.train.TestSupport.first
import com.evneza.train.TestSupport.latestDialogRoot
import com.evneza.train.TestSupport.longPress
import com.evneza.train.TestSupport.tap
import com.evneza.train.TestSupport.texts
import com.evneza.train.TestSupport.waitFor
import com.evneza.train.data.AppDatabase
import com.evneza.train.data.Prefs
import com.evneza.train.data.ScriptEntity
import com.evneza.train.ui.teleprompter.TeleprompterActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LibraryFragmentTest {
    private lateinit var main: MainActivity
    private lateinit var root: View
    /**
     * A getter, so each access resolves against whichever main the latest open assigned.
     */
    private val dao get() = AppDatabase.get(main).scriptDao()

    @Before fun open() {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        root = main.window.decorView
        Prefs.serverUrl = TestSupport.SERVER
        tap(root, "灵感库")
    }
    @After fun tearDown() = TestSupport.resetDb()

    /**
     * Re-finds the library fragment by its tag on each call and returns its current view.
     */
    private fun library() = main.supportFragmentManager.findFragmentByTag("灵感库")!!.requireView()

    /**
     * Fills the first EditText of the newest dialog and taps its save button. The caller must
     * already have opened the dialog.
     */
    private fun writeAndSave(text: String) {
        first(latestDialogRoot(), EditText::class.java)!!.setText(text)
        tap(latestDialogRoot(), "保存")
    }

    @Test
    fun newScriptsShowFirstInLibraryAndHomeAndEditKeepsId() {
        // Saving with nothing typed leaves the dialog open with the empty-content message, so that
        // same dialog then takes the first real text.
        tap(library(), "+ 新建"); tap(latestDialogRoot(), "保存")
        assertTrue("内容不能为空" in texts(latestDialogRoot()))
        writeAndSave("第一条文稿内容")
        waitFor("first") { "第一条文稿内容" in texts(library()) }
        // Keeps the two saves from landing on the same clock reading before the ordering check.
        Thread.sleep(5)
        tap(library(), "+ 新建"); writeAndSave("第二条：先给结论再讲理由")
        waitFor("second") { "第二条：先给结论再讲理由" in texts(library()) }
        // Only the script titles here begin with 第, so the first of them belongs to the top card.
        val titles = texts(library()).filter { it.startsWith("第") }
        assertEquals("第二条：先给结论再讲理由", titles.first())
        assertTrue("第一条文稿内容" in texts(main.supportFragmentManager.findFragmentByTag("首页")!!.requireView()))

        // The first script's row is captured before the edit. Afterwards the count must stay 2,
        // the edited row must keep its title, and the untouched row must equal its earlier
        // snapshot field for field.
        val before = runBlocking { dao.latestSnapshot() }.first { it.title == "第一条文稿内容" }
        tap(library(), "编辑")  // first card's edit button belongs to the newest script
        writeAndSave("改过的第二条")
        waitFor("edit") { runBlocking { dao.latestSnapshot() }.any { it.content == "改过的第二条" } }
        val after = runBlocking { dao.latestSnapshot() }
        assertEquals(2, after.size)
        assertEquals("第二条：先给结论再讲理由", after.first { it.content == "改过的第二条" }.title)
        assertEquals(before, after.first { it.id == before.id })
    }

    @Test
    fun polishUsesServerAndReportsFailureAndEmptyText() {
        tap(library(), "+ 新建")
        tap(latestDialogRoot(), "润色")
        assertTrue("先写点内容再润色" in texts(latestDialogRoot()))
        val input = first(latestDialogRoot(), EditText::class.java)!!
        input.setText("嗯，我觉得这个东西很好")
        tap(latestDialogRoot(), "润色")
        waitFor("polish") { "已生成润色稿，可直接保存" in texts(latestDialogRoot()) }
        assertEquals("这个成果出色。", input.text.toString())

        // The preference is switched to TestSupport.DOWN while the dialog stays open, and the next
        // polish reports failure. The earlier polished text stays in the input.
        Prefs.serverUrl = TestSupport.DOWN
        tap(latestDialogRoot(), "润色")
        waitFor("failure") { "润色失败，请检查服务器配置" in texts(latestDialogRoot()) }
        assertEquals("这个成果出色。", input.text.toString())
    }

    @Test
    fun playOpensTeleprompterWithTheScript() {
        // polishedText is set, so the teleprompter receives the polished text as script_text, not
        // the original content.
        runBlocking { dao.upsert(ScriptEntity("s1", "标题", "原稿", polishedText = "润色稿")) }
        waitFor("card") { "标题" in texts(library()) }
        tap(library(), "播放")
        val started = shadowOf(main).nextStartedActivity
        assertEquals(TeleprompterActivity::class.java.name, started.component!!.className)
        assertEquals("润色稿", started.getStringExtra("script_text"))
        assertEquals("标题", started.getStringExtra("script_title"))
    }

    @Test
    fun deleteOneAndBatchDelete() {
        // createdAt values of 1000 to 4000 ms set the order, so 稿4 is the top card and its delete
        // button is the first one found.
        runBlocking { (1..4).forEach { dao.upsert(ScriptEntity("s$it", "稿$it", "内容$it", createdAt = it * 1000L)) } }
        waitFor("cards") { "稿4" in texts(library()) }
        tap(library(), "删除")  // newest card: 稿4
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("single delete") { "稿4" !in texts(library()) }

        // The long press selects 稿3 and the tap adds 稿1, so the confirmed batch delete leaves only
        // s2.
        longPress(library(), "稿3"); tap(library(), "稿1")
        assertTrue("已选 2 条" in texts(library()))
        tap(library(), "删除")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("batch delete") { runBlocking { dao.latestSnapshot() }.map { it.id } == listOf("s2") }
        waitFor("list") { texts(library()).none { it.contains("稿3") || it.contains("稿1") } }
    }
}
