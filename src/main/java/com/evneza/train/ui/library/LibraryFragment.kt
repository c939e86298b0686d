package com.evneza.train.ui.library

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.evneza.train.data.ScriptEntity

/** 灵感库。 */
class LibraryFragment : Fragment() {
    var allScripts: List<ScriptEntity> = emptyList()
    val selectedIds = linkedSetOf<String>()
    lateinit var listBox: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        listBox = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        return listBox
    }

    fun render() {}
    fun exitSelect() { selectedIds.clear(); render() }
}
