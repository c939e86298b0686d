package com.evneza.train.ui.voicenote

import androidx.appcompat.app.AppCompatActivity

class VoiceNoteActivity : AppCompatActivity()
