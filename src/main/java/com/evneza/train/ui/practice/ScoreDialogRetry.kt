/*
 * Retry action: it closes the score dialog first, then asks the activity to reset for another
 * attempt.
 */
package com.evneza.train.ui.practice

import android.app.AlertDialog

import kotlin.jvm.internal.Ref

internal class ScoreDialogRetry(
    private val dlg: Ref.ObjectRef<AlertDialog>,
    private val activity: PracticeActivity,
) : () -> Unit {
    override fun invoke() {
        dlg.element.dismiss()
        activity.resetForRetry()
    }
}
