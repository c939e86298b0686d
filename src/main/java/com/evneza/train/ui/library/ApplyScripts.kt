/*
 * Stores the given script list on the fragment, then redraws it from that list.
 */
package com.evneza.train.ui.library

import com.evneza.train.data.ScriptEntity

fun applyScripts(fragment: LibraryFragment, list: List<ScriptEntity>) {
    fragment.allScripts = list
    fragment.render()
}
