package com.evneza.train

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evneza.train.data.AppDatabase
import org.junit.Assert.fail
import org.robolectric.shadows.ShadowLooper

/** Shared test helpers: wait for Room/coroutine work, find views by their text, reset the DB singleton. */
object TestSupport {
    /** The backend stand-in that .ci/run starts (stubs/server/backend.py), and a port where nothing listens. */
    const val SERVER = "http://127.0.0.1:8765"
    const val DOWN = "http://127.0.0.1:9"

    fun waitFor(what: String, timeoutMs: Long = 5000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            if (cond()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The first view showing [text], skipping views that are not VISIBLE, as a user would. */
    fun findText(v: View, text: String): TextView? = when {
        v.visibility != View.VISIBLE -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
        else -> null
    }

    /** The nearest clickable ancestor (or the view itself) of the view showing [text]. */
    fun tap(root: View, text: String) {
        var v: View? = findText(root, text) ?: error("no view shows '$text'")
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        (v ?: error("nothing clickable holds '$text'")).performClick()
        ShadowLooper.idleMainLooper()
    }

    fun <T : View> first(v: View, type: Class<T>): T? = when {
        type.isInstance(v) -> type.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { first(v.getChildAt(it), type) }
        else -> null
    }

    /** Types [text] into the EditText whose hint is [hint]. */
    fun fill(root: View, hint: String, text: String) {
        fun find(v: View): android.widget.EditText? = when {
            v is android.widget.EditText && v.hint?.toString() == hint -> v
            v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }
        (find(root) ?: error("no field '$hint'")).setText(text)
    }

    fun latestDialogRoot(): View = org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView

    fun longPress(root: View, text: String) {
        var v: View? = findText(root, text) ?: error("no view shows '$text'")
        while (v != null && !v.isLongClickable) v = v.parent as? View
        v!!.performLongClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * AppDatabase and FileProvider keep per-process state (the database, the cache dir's path); each
     * Robolectric test gets a fresh app with new dirs, so drop both.
     */
    fun resetDb() {
        val f = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (f.get(null) as AppDatabase?)?.close()
        f.set(null, null)
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}
