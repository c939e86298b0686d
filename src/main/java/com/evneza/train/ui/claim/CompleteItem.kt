/*
 * Marks the item complete by its materialId and returns ClaimApi.complete's Boolean result.
 */
package com.evneza.train.ui.claim

import com.evneza.train.api.ClaimApi

internal suspend fun completeItem(item: ClaimActivity.PendingItem): Boolean =
    ClaimApi.complete(item.materialId)
