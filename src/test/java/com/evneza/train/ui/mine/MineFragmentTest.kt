/*
 * Checks the personal tab. It covers settings saved and read back, the saved server address taking
 * effect for PracticeApi.polish, switching speech providers with their readiness line, the device
 * capability check, model download failures, the refusal to delete the built-in model, and
 * practice statistics with a history entry that opens the report. openMine builds a new
 * MainActivity on every call and returns a lambda that re-finds the tab's view by tag. A second
 * call therefore shows only what was persisted, not what was typed.
 */
package com.evneza.train.ui.mine

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import com.evneza.train.MainActivity
import com.evneza.train.TestSupport
import com.evneza.train.TestSupport.fill
import com.evneza.train.TestSupport.tap
import com.evneza.train.TestSupport.texts
import com.evneza.train.TestSupport.waitFor
import com.evneza.train.api.PracticeApi
import com.evneza.train.data.AppDatabase
import com.evneza.train.data.PracticeEntity
import com.evneza.train.data.Prefs
import com.evneza.train.model.ModelManager
import com.evneza.train.ui.practice.ReportActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class MineFragmentTest {
    @After fun tearDown() = TestSupport.resetDb()

    private fun openMine(): Pair<MainActivity, () -> View> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        tap(main.window.decorView, "我的")
        // The returned lambda looks the fragment up again on each call rather than holding its
        // first view.
        return main to { main.supportFragmentManager.findFragmentByTag("我的")!!.requireView() }
    }

    @Test
    fun settingsAreSavedReadBackShownOnHomeAndUsedAsServer() {
        val (main, mine) = openMine()
        fill(mine(), "用户名", "小王"); fill(mine(), "服务器地址", TestSupport.DOWN); fill(mine(), "品牌上下文", "青禾茶饮")
        tap(mine(), "保存设置")
        // With the address saved as TestSupport.DOWN, polish returns null. After
        // TestSupport.SERVER is saved, the same call returns text, so the API reads the saved
        // address.
        assertNull(PracticeApi.polish("嗯，这个东西很好"))
        tap(main.window.decorView, "首页")
        // The home tab must show at least the first character of the saved user name.
        assertTrue("小" in texts(main.supportFragmentManager.findFragmentByTag("首页")!!.requireView()))

        val (_, again) = openMine()
        // The fresh tab must show all three saved values.
        assertTrue(texts(again()).containsAll(listOf("小王", TestSupport.DOWN, "青禾茶饮")))
        fill(again(), "服务器地址", TestSupport.SERVER); tap(again(), "保存设置")
        assertEquals("这个成果出色。", PracticeApi.polish("嗯，这个东西很好")!!.text)
    }

    @Test
    fun providerSwitchChangesNameAndReadiness() {
        val (_, mine) = openMine()
        assertTrue("当前：本地模型 · 离线识别，剪口播需选云端服务商" in texts(mine()))
        tap(mine(), "讯飞")
        // iFlytek stays incomplete until all three of its fields are saved, and then reads as
        // ready.
        assertTrue("当前：讯飞 · Key 未配置完整" in texts(mine()))
        fill(mine(), "讯飞 AppID", "a"); fill(mine(), "讯飞 APIKey", "k"); fill(mine(), "讯飞 APISecret", "s")
        tap(mine(), "保存设置")
        assertTrue("当前：讯飞 · 已就绪" in texts(mine()))
        // 火山引擎 has its own keys, which were never filled, so switching to it shows the incomplete
        // state again.
        tap(mine(), "火山引擎")
        assertTrue("当前：火山引擎 · Key 未配置完整" in texts(mine()))
    }

    @Test
    fun capabilityTestCachesDownloadFailsOfflineAndBuiltInIsKept() {
        val (main, mine) = openMine()
        assertTrue("还没检测过，点上方按钮检测本机适合的模型" in texts(mine()))
        tap(mine(), "检测本机能力")
        waitFor("capabilities") { texts(mine()).any { it.startsWith("推荐：") } }
        assertTrue(texts(mine()).any { it.startsWith("推荐：所有机型可用") })
        // The check's result is kept in Prefs.asrCapabilityJson. A freshly built tab then shows a
        // non-empty recommendation without checking again.
        assertTrue(Prefs.asrCapabilityJson.isNotBlank())
        val (_, again) = openMine()
        assertTrue(texts(again()).any { it.startsWith("推荐：") && it != "推荐：" })

        // Gives filesDir reported free space through ShadowStatFs, so the failure below comes from
        // the download sources and not from storage.
        ShadowStatFs.registerStats(main.filesDir, 10_000_000, 10_000_000, 10_000_000)
        // A file left by an earlier attempt: a failed download leaves the model not installed.
        val large = ModelManager.models.first { it.id == ModelManager.ID_LARGE }
        // A lone tokens.txt in the model directory does not make the model count as installed once
        // the download has failed.
        File(ModelManager.modelDir(main, large), "tokens.txt").apply { parentFile!!.mkdirs(); writeText("a 0") }
        // The title's parent is the model card, so the download button and the status text are
        // searched within that one card.
        val pro = TestSupport.findText(again(), "专业模型 · 999MB  ★★★★★")!!.parent as View
        tap(pro, "下载")
        // The status must report that four sources were tried. The wait allows up to 15 s.
        waitFor("download failure", 15000) { texts(pro).any { it.startsWith("下载失败（已尝试 4 个源）") } }
        assertFalse(ModelManager.isInstalled(main, large))

        // Direct files failing hand over to the archive: one outcome is reported, at the end.
        val done = mutableListOf<String>()
        // Progress callbacks are ignored, and each completion message is appended. Exactly one
        // message must arrive, even though direct files fall back to the archive.
        ModelManager.download(main, ModelManager.models.first { it.id == ModelManager.ID_MID }, {}, { _, msg -> done += msg })
        waitFor("fallback failure", 15000) { done.isNotEmpty() && done.last().startsWith("下载失败（已尝试 4 个源）") }
        assertEquals(1, done.size)

        val light = TestSupport.findText(again(), "轻量模型 · 43MB  ★★☆☆☆")!!.parent as View
        tap(light, "删除")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming delete on the light model's card shows a refusal instead of removing the
        // model.
        waitFor("refused") { "内置模型不能删除" in texts(light) }
    }

    @Test
    fun statsShowCountAverageBestAndHistoryOpensReport() {
        val (main, mine) = openMine()
        runBlocking {
            val dao = AppDatabase.get(main).practiceDao()
            // Scores of 70 and 90 give an average of 80.0 and a best of 90, and the expected line
            // counts them as one check-in day.
            dao.insert(PracticeEntity(scriptTitle = "第一练", score = 70)); dao.insert(PracticeEntity(scriptTitle = "第二练", score = 90))
        }
        waitFor("stats") { texts(mine()).containsAll(listOf("练习 2 次 · 平均 80.0 分 · 最高 90 分 · 打卡 1 天", "第一练", "第二练")) }
        tap(mine(), "第一练")
        val report = shadowOf(main).nextStartedActivity
        // Tapping a history entry starts ReportActivity with that practice's score, which is 70
        // for 第一练.
        assertEquals(ReportActivity::class.java.name to 70, report.component!!.className to report.getIntExtra("score", 0))
    }
}
