package com.evneza.train.ui.mine

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.evneza.train.ui.common.Ui

/** 我的：设置、识别模型与练习统计。 */
class MineFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val c = requireContext()
        return LinearLayout(c).apply { orientation = LinearLayout.VERTICAL; addView(Ui.pageTitle(c, "我的")) }
    }
}
