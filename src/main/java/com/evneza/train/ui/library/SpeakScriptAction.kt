/*
 * A function object whose invoke has no effect.
 */
package com.evneza.train.ui.library

object SpeakScriptAction : () -> Unit {
    override fun invoke() {
        // 空操作
    }
}
