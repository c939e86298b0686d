/*
 * Tests the employee claim screen against the backend at TestSupport.SERVER. It covers binding by
 * scanned code, the share, publish, backfill and complete actions on a material card, and the
 * offline cache, wrong token and unbind paths. Binding state lives in ClaimPrefs, which the tests
 * also edit directly before calling render to reload the screen.
 */
package com.evneza.train.ui.claim

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import com.evneza.train.TestSupport
import com.evneza.train.TestSupport.first
import com.evneza.train.TestSupport.tap
import com.evneza.train.TestSupport.texts
import com.evneza.train.TestSupport.waitFor
import com.evneza.train.data.ClaimPrefs
import java.io.File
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ClaimActivityTest {
    @After fun tearDown() = TestSupport.resetDb()

    private val a: ClaimActivity = Robolectric.buildActivity(ClaimActivity::class.java).setup().get()
    private val root get() = a.window.decorView

    /**
     * Types the code into the first EditText on screen and presses 绑定.
     */
    private fun bind(code: String) {
        first(root, EditText::class.java)!!.setText(code)
        tap(root, "绑定")
    }

    private fun bindAs(eid: String) {
        bind("evneza://bind?origin=${TestSupport.SERVER}&tid=T1001&eid=$eid")
        // Binding has succeeded once both materials from the backend are listed.
        waitFor("materials") { "新品上市：青提茉莉" in texts(root) && "门店探访：一杯茶的诞生" in texts(root) }
    }

    /** The action button [label] on the card of the material titled [title]. */
    private fun act(title: String, label: String) {
        // Goes two parents up from the title to reach the card, so the tap finds that card's
        // button and not another card's.
        val card = TestSupport.findText(root, title)!!.parent.parent as android.view.View
        tap(card, label)
    }

    @Test
    fun bindShowsNamesAndWrongCodesAreRefused() {
        bind("随便写的")
        assertEquals("绑定码无效，请重新扫码", ShadowToast.getTextOfLatestToast())
        bind("evneza://bind?origin=${TestSupport.SERVER}&tid=T1001&eid=E99")
        waitFor("refused") { ShadowToast.getTextOfLatestToast() == "绑定码无效：找不到该企业或员工" }
        // A refused code must leave the screen unbound.
        assertFalse(ClaimPrefs.bound)
        bindAs("E01")
        assertTrue(texts(root).containsAll(listOf("林小满", "青禾茶饮 · 青禾·鲜萃茶")))
    }

    @Test
    fun claimDownloadShareBackfillAndComplete() {
        bindAs("E02")
        act("新品上市：青提茉莉", "分享")
        waitFor("shared") { shadowOf(a).peekNextStartedActivity() != null }
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Share launches a chooser whose wrapped send intent streams the downloaded file through
        // the FileProvider.
        assertEquals("content://com.evneza.train.fileprovider/cache/claim_M1.mp4", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        // A size over 1000 bytes confirms the video was downloaded into the cache.
        assertTrue(File(a.cacheDir, "claim_M1.mp4").length() > 1000)

        act("新品上市：青提茉莉", "发布")
        waitFor("published") { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals("com.ss.android.ugc.aweme", shadowOf(a).nextStartedActivity.`package`)
        // Publish starts an activity in the package com.ss.android.ugc.aweme and puts the caption
        // on the clipboard.
        assertEquals("夏天的第一杯青提茉莉，清爽到底 #新品 #茶饮", a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        act("门店探访：一杯茶的诞生", "回填")
        waitFor("backfill dialog") { ShadowDialog.getLatestDialog() is AlertDialog }
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        first(dlg.window!!.decorView, EditText::class.java)!!.setText("https://v.douyin.com/abc123/")
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("backfilled") { "已回填：https://v.douyin.com/abc123/" in texts(root) }
        act("门店探访：一杯茶的诞生", "完成")
        // Some text on screen must end with the counts of one claimed and one completed.
        waitFor("completed") { "已完成" in texts(root) && texts(root).any { it.endsWith("已领取 1 · 已完成 1") } }
    }

    @Test
    fun offlineShowsCacheWrongTokenIsRefusedAndUnbindReturnsToForm() {
        bindAs("E01")
        // Pointing origin at the port where nothing listens makes the request fail, so render must
        // fall back to the cached list.
        ClaimPrefs.sp(a).edit().putString("origin", TestSupport.DOWN).commit()
        a.render()
        waitFor("cache") { texts(root).any { it.startsWith("离线，显示上次缓存") } && "新品上市：青提茉莉" in texts(root) }

        ClaimPrefs.sp(a).edit().putString("origin", TestSupport.SERVER).commit()
        val token = ClaimPrefs.token
        // With a wrong token the backend rejects the request, and the screen asks the user to bind
        // again.
        ClaimPrefs.token = "wrong"
        a.render()
        waitFor("refused") { "登录已失效，请重新扫码绑定" in texts(root) }

        // The real token is restored before unbinding.
        ClaimPrefs.token = token
        tap(root, "解绑")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("bind form") { "绑定" in texts(root) }
        // Confirming the dialog must clear the bound flag as well as show the form again.
        assertFalse(ClaimPrefs.bound)
    }
}
