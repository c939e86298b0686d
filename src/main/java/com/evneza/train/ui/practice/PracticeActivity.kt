package com.evneza.train.ui.practice

import androidx.appcompat.app.AppCompatActivity
import com.evneza.train.scoring.SpeechAnalysis

class PracticeActivity : AppCompatActivity() {
    var scriptText: String = ""
    var originalScriptForUndo: String? = null
    fun applyAiScript(text: String, msg: String) {}
    fun saveAndOpenReport(analysis: SpeechAnalysis, spoken: String) {}
    fun resetForRetry() {}
}
