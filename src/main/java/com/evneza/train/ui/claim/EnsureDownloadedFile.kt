/*
 * Makes the same call as downloadItemFile: fetches url into dest and returns a Boolean.
 */
package com.evneza.train.ui.claim

import com.evneza.train.api.ClaimApi

internal suspend fun ensureDownloadedFile(url: String, dest: java.io.File): Boolean =
    ClaimApi.downloadToFile(url, dest)
