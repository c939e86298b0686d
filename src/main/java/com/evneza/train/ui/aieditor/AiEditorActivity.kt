package com.evneza.train.ui.aieditor

import androidx.appcompat.app.AppCompatActivity

class AiEditorActivity : AppCompatActivity()
