package com.evneza.train.ui.claim

import com.evneza.train.api.ClaimApi
import org.json.JSONObject

/** 拉取绑定状态。 */
suspend fun claimStatus(): JSONObject = ClaimApi.status()
