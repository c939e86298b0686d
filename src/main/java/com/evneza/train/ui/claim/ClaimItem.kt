/*
 * Claims the pending item by its materialId and returns ClaimApi's JSON reply.
 */
package com.evneza.train.ui.claim

import com.evneza.train.api.ClaimApi
import org.json.JSONObject

internal suspend fun claimItem(item: ClaimActivity.PendingItem): JSONObject =
    ClaimApi.claim(item.materialId)
