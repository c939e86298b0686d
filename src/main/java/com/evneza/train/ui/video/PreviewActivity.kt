package com.evneza.train.ui.video

import androidx.appcompat.app.AppCompatActivity

class PreviewActivity : AppCompatActivity()
