/*
 * Drives TeleprompterActivity under Robolectric. It checks the font and speed steppers, mirroring,
 * in-place script editing, the beauty panel's smoothing, the recording countdown and follow-along
 * subtitles, and recording when the camera cannot be bound. open sets a device configuration on
 * the ActivityManager, then builds the activity with script extras. Private state that shows no
 * text, such as the record button, the subtitle view and the beauty filter chain, is reached by
 * reflection on field names, so renaming those fields breaks these tests.
 */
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
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup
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

    /**
     * Reads a field declared on the object's own class, not an inherited one, after making it
     * accessible. The !! fails the test when the value is null.
     */
    private fun field(o: Any, name: String): Any = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)!!
    private fun recButton(a: TeleprompterActivity) = field(a, "recBtn") as ImageView

    /** The beauty engine's smoothing: the bilateral blur's colour-distance factor (lower smooths more). */
    private fun smoothFactor(a: TeleprompterActivity): Float {
        // Follows beautyEngine to its gpuImage and then to that object's filter, which must be a
        // GPUImageFilterGroup whose first filter holds distanceNormalizationFactor.
        val group = field(field(field(a, "beautyEngine"), "gpuImage"), "filter") as GPUImageFilterGroup
        return field(group.filters[0], "distanceNormalizationFactor") as Float
    }

    @Test
    fun controlsActAndRecordingWithoutCameraSaysSo() {
        val a = open()
        val root = a.window.decorView
        assertTrue(texts(root).containsAll(listOf("口播稿", "大家好，今天聊聊口播", "智能", "匀速滚动", "00:00")))
        tap(root, "A+"); tap(root, "速+")
        // One tap each leaves the font size at 23 and the speed at 6.
        assertTrue(texts(root).containsAll(listOf("23", "6")))
        tap(root, "镜像")
        val tele = TestSupport.findText(root, "大家好，今天聊聊口播")!!
        // Mirroring flips the teleprompter text horizontally through a scaleX of -1.
        assertEquals(-1f, tele.scaleX)
        // 编辑 toggles: the first tap shows the editor, and the second applies its text to the
        // teleprompter view.
        tap(root, "编辑")
        first(root, EditText::class.java)!!.setText("改过的提词")
        tap(root, "编辑")
        assertEquals("改过的提词", tele.text.toString())
        tap(root, "美颜")
        val panel = first(root, BeautyPanelView::class.java)!!
        assertEquals(View.VISIBLE, panel.visibility)
        val before = smoothFactor(a)
        // Setting the first SeekBar to 75 updates the panel's label and lowers the factor compared
        // with before.
        first(panel, SeekBar::class.java)!!.progress = 75
        assertTrue("75" in texts(panel))
        assertTrue("more 磨皮 smooths more", smoothFactor(a) < before)
        tap(root, "智能")

        // No camera permission is granted in this test. The record tap shows a countdown starting
        // at 3, and after 4 s of main-looper time a toast says the camera is not ready.
        recButton(a).performClick(); ShadowLooper.idleMainLooper()
        assertTrue(texts(root).contains("3"))
        ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("摄像头未就绪", ShadowToast.getTextOfLatestToast())

        // Follow-along subtitles: a final result replaces the partial of the same utterance.
        val onAsr = a.javaClass.getDeclaredMethod("onAsr", String::class.java, Boolean::class.javaPrimitiveType).apply { isAccessible = true }
        // onAsr is private, so it is called reflectively with a partial and then a final for the
        // same words. After idling, the subtitle shows only 大家好.
        onAsr.invoke(a, "大家", false); onAsr.invoke(a, "大家好", true)
        ShadowLooper.idleMainLooper()
        assertEquals("大家好", (field(a, "subtitleView") as TextView).text.toString())
    }

    @Test
    fun withBothPermissionsButNoCameraBindingFailsAndRecordingEndsWithoutATake() {
        // Both permissions are granted, so the activity tries to bind the camera, and a failure
        // toast must appear within 15 s.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO)
        val a = open()
        TestSupport.waitFor("camera", 15000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("摄像头启动失败", ShadowToast.getTextOfLatestToast())
        // The first tap plus 4 s covers the countdown, and the second tap plus 1 s handles the
        // stop. The activity must stay open.
        recButton(a).performClick(); ShadowLooper.idleMainLooper(4, java.util.concurrent.TimeUnit.SECONDS)
        recButton(a).performClick(); ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertTrue(!a.isFinishing)
        // With no camera behind it the recording finalizes with an error: it is said, and no take is saved.
        TestSupport.waitFor("recording failed", 5000) { ShadowToast.getTextOfLatestToast() == "录制失败，未保存" }
        // The video table must still be empty.
        assertEquals(0, kotlinx.coroutines.runBlocking { com.evneza.train.data.AppDatabase.get(a).videoDao().latestSnapshot() }.size)
    }
}
