/*
 * Deletes each selected script by id, shows how many were removed in a snackbar, then calls
 * exitSelect; must run in a coroutine.
 */
package com.evneza.train.ui.library

import com.evneza.train.data.AppDatabase
import com.evneza.train.ui.common.Ui

suspend fun confirmBatchDelete(fragment: LibraryFragment) {
    val dao = AppDatabase.get(fragment.requireContext()).scriptDao()
    fragment.selectedIds.toList().forEach { dao.deleteById(it) }
    Ui.snack(fragment.listBox, "已删除 ${fragment.selectedIds.size} 条")
    fragment.exitSelect()
}
