package com.melvinia.beacon.internal.data.local.db

import android.net.Uri
import androidx.room.TypeConverter

internal class UriConverter {

    /**
     * Converting SQLite types to Uri.
     *
     * @param uriString, Uri path.
     * @return [Uri]
     */
    @TypeConverter
    fun toUri(uriString: String?): Uri? {
        // Both null and an empty string map to null, so an empty stored value reads back as null.
        if (uriString.isNullOrEmpty().not()) {
            return Uri.parse(uriString)
        }
        return null
    }

    /**
     * Converting Uri into String.
     *
     * @param uri, Uri path.
     * @return [String?]
     */
    @TypeConverter
    fun fromUri(uri: Uri?): String? {
        // A null Uri is stored as SQL NULL.
        if (uri != null)
            return uri.toString()
        return null
    }
}
