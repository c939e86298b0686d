package com.evneza.train.api

import org.json.JSONObject
import java.io.File

object ClaimApi {
    fun bind(origin: String, tid: String, eid: String, deviceId: String, deviceName: String): JSONObject = JSONObject()
    fun status(): JSONObject = JSONObject()
    fun pending(): JSONObject = JSONObject()
    fun claim(materialId: String): JSONObject = JSONObject()
    fun complete(materialId: String): Boolean = false
    fun backfill(materialId: String, url: String, platform: String): Boolean = false
    fun unbind() {}
    fun downloadToFile(url: String, dest: File): Boolean = false
}
