/*
 * Keeps per-conversation text drafts in private SharedPreferences as one JSON object that maps
 * conversation id to draft text under a single key. Every public method reloads the whole map, and
 * writers change one entry before serializing the full map back with an asynchronous apply.
 */
package com.melvinia.beacon.cache

import android.content.Context
import android.content.SharedPreferences
import com.melvinia.beacon.converter.ConverterProvider
import com.melvinia.beacon.datastore.MoshiJsonConverter
import com.melvinia.beacon.datastore.fromJson
import com.melvinia.beacon.datastore.toJson
import com.melvinia.beacon.internal.data.extensions.getStringOrEmpty

internal class DraftStore(context: Context, private val parser: ConverterProvider) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREF_DRAFT, Context.MODE_PRIVATE)

    private fun loadDrafts(): MutableMap<String, String> {
        // A missing or blank stored value becomes null here, so the map falls back to empty
        // instead of being parsed.
        val jsonString = prefs.getStringOrEmpty(PREF_DRAFT).takeUnless { it.isBlank() }
        val map = jsonString?.let {
            @Suppress("UNCHECKED_CAST")
            MoshiJsonConverter.createParameterizedAdapter<Map<*, *>>(
                Map::class.java,
                *arrayOf(String::class.java, String::class.java)
            )
                .fromJson(it) as Map<String, String>?
        } ?: mapOf()
        // The map is copied into a mutable one so saveDraft and deleteDraft can edit it before
        // writing it back.
        return map.toMutableMap()
    }

    private fun saveDrafts(map: Map<String, String>) {
        prefs.edit()
            .putString(
                PREF_DRAFT,
                MoshiJsonConverter.createParameterizedAdapter<Map<*, *>>(
                    Map::class.java,
                    *arrayOf(String::class.java, String::class.java)
                ).toJson(map)
            ).apply()
    }

    /**
     * Replaces any earlier draft for the id, so saving "hi" for c1 stores {"c1":"hi"} in place of
     * an older c1 entry.
     */
    fun saveDraft(conversationId: String, draft: String) {
        val map = loadDrafts()
        map[conversationId] = draft
        saveDrafts(map)
    }

    fun deleteDraft(conversationId: String) {
        val map = loadDrafts()
        map.remove(conversationId)
        saveDrafts(map)
    }

    /**
     * Returns an empty string when no draft is stored, so hasDraft is false for both a missing
     * draft and an empty one.
     */
    fun getDraft(conversationId: String): String {
        return loadDrafts()[conversationId].orEmpty()
    }

    fun hasDraft(conversationId: String): Boolean {
        return getDraft(conversationId).isNotEmpty()
    }

    companion object {
        private const val PREF_DRAFT = "com.melvinia.beacon.prefs.draft"
    }
}
