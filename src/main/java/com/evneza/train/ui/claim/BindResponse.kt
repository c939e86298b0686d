/*
 * Calls ClaimApi.bind with origin, tid and eid plus ClaimPrefs' device id and name, and returns
 * the JSON reply.
 */
package com.evneza.train.ui.claim

import com.evneza.train.api.ClaimApi
import com.evneza.train.data.ClaimPrefs
import org.json.JSONObject

internal suspend fun bindResponse(origin: String, tid: String, eid: String): JSONObject =
    ClaimApi.bind(origin, tid, eid, ClaimPrefs.deviceId(), ClaimPrefs.deviceName())
