/*
 * Makes the same call as claimItem: claims by materialId and returns the JSON reply.
 */
package com.evneza.train.ui.claim

import com.evneza.train.api.ClaimApi
import org.json.JSONObject

internal suspend fun ensureClaimItem(item: ClaimActivity.PendingItem): JSONObject =
    ClaimApi.claim(item.materialId)
