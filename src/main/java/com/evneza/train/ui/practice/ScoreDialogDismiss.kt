/*
 * Closes the score dialog in the shared reference with no further action.
 */
package com.evneza.train.ui.practice

import android.app.AlertDialog

import kotlin.jvm.internal.Ref

internal class ScoreDialogDismiss(private val dlg: Ref.ObjectRef<AlertDialog>) : () -> Unit {
    override fun invoke() = dlg.element.dismiss()
}
