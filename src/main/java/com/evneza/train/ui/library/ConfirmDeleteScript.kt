/*
 * Deletes one script through the script DAO, then confirms in a snackbar on the list view; call it
 * from a coroutine.
 */
package com.evneza.train.ui.library

import com.evneza.train.data.AppDatabase
import com.evneza.train.data.ScriptEntity
import com.evneza.train.ui.common.Ui

suspend fun confirmDeleteScript(fragment: LibraryFragment, script: ScriptEntity) {
    val dao = AppDatabase.get(fragment.requireContext()).scriptDao()
    dao.delete(script)
    Ui.snack(fragment.listBox, "已删除")
}
