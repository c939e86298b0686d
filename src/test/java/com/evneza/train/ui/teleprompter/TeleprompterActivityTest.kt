package com.evneza.train.ui.teleprompter

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.evneza.train.TestSupport
import com.evneza.train.TestSupport.first
import com.evneza.train.TestSupport.tap
import com.evneza.train.TestSupport.texts
import com.evneza.train.beauty.BeautyPanelView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TeleprompterActivityTest {
    @After fun tearDown() = TestSupport.resetDb()

    private fun open(): TeleprompterActivity {
        // The device: GLES 2 capable, as GPUImage requires.
        val am = RuntimeEnvironment.getApplication().getSystemService(android.app.ActivityManager::class.java)
        org.robolectric.Shadows.shadowOf(am).setDeviceConfigurationInfo(android.content.pm.ConfigurationInfo().apply { reqGlEsVersion = 0x20000 })
        val intent = Intent(RuntimeEnvironment.getApplication(), TeleprompterActivity::class.java)
            .putExtra("script_text", "大家好，今天聊聊口播").putExtra("script_title", "口播稿")
        return Robolectric.buildActivity(TeleprompterActivity::class.java, intent).setup().get()
    }

    private fun recButton(a: TeleprompterActivity) = a.javaClass.getDeclaredField("recBtn").apply { isAccessible = true }.get(a) as ImageView

    @Test
    fun controlsActAndRecordingWithoutCameraSaysSo() {
        val a = open()
        val root = a.window.decorView
        assertTrue(texts(root).containsAll(listOf("口播稿", "大家好，今天聊聊口播", "智能", "匀速滚动", "00:00")))
        tap(root, "A+"); tap(root, "速+")
        assertTrue(texts(root).containsAll(listOf("23", "6")))
        tap(root, "镜像")
        val tele = TestSupport.findText(root, "大家好，今天聊聊口播")!!
        assertEquals(-1f, tele.scaleX)
        tap(root, "编辑")
        first(root, EditText::class.java)!!.setText("改过的提词")
        tap(root, "编辑")
        assertEquals("改过的提词", tele.text.toString())
        tap(root, "美颜")
        val panel = first(root, BeautyPanelView::class.java)!!
        assertEquals(View.VISIBLE, panel.visibility)
        first(panel, SeekBar::class.java)!!.progress = 75
        assertTrue("75" in texts(panel))
        tap(root, "智能")

        recButton(a).performClick(); ShadowLooper.idleMainLooper()
        assertTrue(texts(root).contains("3"))
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("摄像头未就绪", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withBothPermissionsButNoCameraBindingFailsAndRecordingThrowsNothing() {
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
        val a = open()
        TestSupport.waitFor("camera", 15000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("摄像头启动失败", ShadowToast.getTextOfLatestToast())
        recButton(a).performClick(); ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS)
        recButton(a).performClick(); ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(!a.isFinishing)
    }
}
