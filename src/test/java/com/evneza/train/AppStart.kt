package com.evneza.train

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evneza.train.data.Prefs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The app's start under Robolectric (README: ./start.sh): launches the launcher activity at phone size,
 * optionally taps a tab (-Dapp.tab=灵感库), writes target/start.png and prints the texts on screen.
 * -Dapp.server points Prefs.serverUrl at the backend stand-in. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        System.getProperty("app.server")?.let { Prefs.serverUrl = it }
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = a.window.decorView
        TestSupport.waitFor("first frame", 3000) { root.width > 0 }
        settle()
        System.getProperty("app.tab")?.takeIf { it.isNotBlank() }?.let { TestSupport.tap(root, it); settle() }
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = File("target/start.png")
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot ${root.width}x${root.height} -> ${out.absolutePath}")
        println("visible texts:")
        visible(root).forEach { println("  $it") }
    }

    /** Lets database reads and their UI updates finish (they hop between Room's threads and the main looper). */
    private fun settle() = repeat(30) { ShadowLooper.idleMainLooper(); Thread.sleep(30) }

    private fun visible(v: View): List<String> {
        if (!v.isShown || !v.getGlobalVisibleRect(Rect())) return emptyList()
        return when (v) {
            is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
            is ViewGroup -> (0 until v.childCount).flatMap { visible(v.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
