package com.evneza.train.ui.quicknote

import androidx.appcompat.app.AppCompatActivity

class QuickNoteActivity : AppCompatActivity()
