/*
 * Makes the same call as completeItem: completes by materialId and returns a Boolean.
 */
package com.evneza.train.ui.claim

import com.evneza.train.api.ClaimApi

internal suspend fun ensureCompleteItem(item: ClaimActivity.PendingItem): Boolean =
    ClaimApi.complete(item.materialId)
