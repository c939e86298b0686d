/*
 * Report action for the score dialog: it closes the dialog, then gives the analysis and spoken
 * text to the activity to save and open a report.
 */
package com.evneza.train.ui.practice

import android.app.AlertDialog

import com.evneza.train.scoring.SpeechAnalysis

import kotlin.jvm.internal.Ref

internal class ScoreDialogReport(
    private val dlg: Ref.ObjectRef<AlertDialog>,
    private val activity: PracticeActivity,
    private val analysis: SpeechAnalysis,
    private val spoken: String,
) : () -> Unit {
    override fun invoke() {
        dlg.element.dismiss()
        activity.saveAndOpenReport(analysis, spoken)
    }
}
