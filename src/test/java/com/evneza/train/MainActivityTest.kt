/*
 * Drives MainActivity under Robolectric. The first test checks the home content, tab switching
 * through fragment tags, and that a saved user name survives recreation. The second seeds six
 * scripts and checks that home lists the newest five and updates after a long-press delete.
 */
package com.evneza.train

import android.app.AlertDialog
import android.content.DialogInterface
import com.evneza.train.TestSupport.fill
import com.evneza.train.TestSupport.longPress
import com.evneza.train.TestSupport.tap
import com.evneza.train.TestSupport.texts
import com.evneza.train.TestSupport.waitFor
import com.evneza.train.data.AppDatabase
import com.evneza.train.data.ScriptEntity
import com.evneza.train.ui.gallery.GalleryFragment
import com.evneza.train.ui.library.LibraryFragment
import com.evneza.train.ui.mine.MineFragment
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Closes and clears the database singleton so the next test starts empty.
     */
    @After fun tearDown() = TestSupport.resetDb()

    @Test
    fun startOpensHomeWithItsCardsAndTabsSwitch() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A local function, so the same checks run on the first activity and on the recreated one.
        fun checkAll(a: MainActivity) {
            val root = a.window.decorView
            // Home loads from the database asynchronously, so the empty-state text is awaited
            // before anything is read.
            waitFor("home") { texts(root).contains("还没有文稿，去灵感库记一条吧") }
            val shown = texts(root)
            assertTrue(a.supportFragmentManager.findFragmentByTag("首页")!!.requireView().isShown)
            listOf("口播训练", "打卡 0 天", "今日练习", "AI 智能文案", "语音笔记", "快捷笔记", "员工扫码工作台",
                "重音表达", "去口头禅", "结论先行", "举例展开", "最近文稿", "首页", "灵感库", "作品", "我的")
                .forEach { assertTrue("missing $it in $shown", it in shown) }
            tap(root, "作品"); assertTrue(a.supportFragmentManager.findFragmentByTag("作品") is GalleryFragment)
            tap(root, "灵感库"); assertTrue(a.supportFragmentManager.findFragmentByTag("灵感库") is LibraryFragment)
            tap(root, "我的"); assertTrue(a.supportFragmentManager.findFragmentByTag("我的") is MineFragment)
            // Switching tabs hides the home fragment rather than removing it.
            assertTrue(a.supportFragmentManager.findFragmentByTag("首页")!!.isHidden)
        }
        checkAll(controller.get())
        fill(controller.get().window.decorView, "用户名", "小王"); tap(controller.get().window.decorView, "保存设置")
        // Recreating the activity checks that the tabs still work and that the name saved just
        // before persists.
        checkAll(controller.recreate().get())
        val mine = controller.get().supportFragmentManager.findFragmentByTag("我的")!!.requireView()
        assertTrue(mine.isShown && "小王" in texts(mine))
    }

    @Test
    fun homeListsFiveNewestLiveAndLongPressDeletes() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = a.window.decorView
        val dao = AppDatabase.get(a).scriptDao()
        // createdAt grows with the index, so 稿6 is the newest.
        runBlocking { (1..6).forEach { dao.upsert(ScriptEntity("id$it", "稿$it", "内容$it", createdAt = it * 1000L)) } }
        waitFor("recent list") { "稿6" in texts(root) }
        val shown = texts(root)
        assertEquals(listOf("稿6", "稿5", "稿4", "稿3", "稿2"), shown.filter { it.startsWith("稿") })
        longPress(root, "稿4")
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("delete") { "稿4" !in texts(root) }
        // 稿1 moving into the list after the delete shows that the list follows the database live.
        assertEquals(listOf("稿6", "稿5", "稿3", "稿2", "稿1"), texts(root).filter { it.startsWith("稿") })
        // Asserts that row id4 is gone from the database.
        assertFalse(runBlocking { dao.byId("id4") } != null)
    }
}
