/*
 * Downloads url into dest through ClaimApi and returns its Boolean result.
 */
package com.evneza.train.ui.claim

import com.evneza.train.api.ClaimApi

internal suspend fun downloadItemFile(url: String, dest: java.io.File): Boolean =
    ClaimApi.downloadToFile(url, dest)
