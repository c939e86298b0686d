/*
 * Suspends on ClaimApi.pending() and returns its JSON reply unchanged.
 */
package com.evneza.train.ui.claim

import com.evneza.train.api.ClaimApi
import org.json.JSONObject

internal suspend fun loadPending(): JSONObject = ClaimApi.pending()
