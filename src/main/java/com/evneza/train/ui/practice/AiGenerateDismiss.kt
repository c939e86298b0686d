/*
 * Closes the dialog held in the shared reference, which must be filled first.
 */
package com.evneza.train.ui.practice

import android.app.AlertDialog

import kotlin.jvm.internal.Ref

internal class AiGenerateDismiss(private val dlg: Ref.ObjectRef<AlertDialog>) : () -> Unit {
    override fun invoke() = dlg.element.dismiss()
}
