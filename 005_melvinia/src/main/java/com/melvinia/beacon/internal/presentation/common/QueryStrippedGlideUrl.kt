package com.melvinia.beacon.internal.presentation.common

import com.bumptech.glide.load.model.GlideUrl

internal class QueryStrippedGlideUrl(url: String) : GlideUrl(url) {

    /**
     * Only the part from the last "?" is removed: "a/b.png?t=1" and "a/b.png?t=2" share the cache
     * key "a/b.png".
     */
    override fun getCacheKey(): String {
        val url = toStringUrl()
        return if (url.contains("?")) {
            url.substring(0, url.lastIndexOf("?"))
        } else {
            url
        }
    }
}
