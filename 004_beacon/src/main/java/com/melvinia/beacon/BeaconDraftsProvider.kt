/*
 * Keeps one draft string per conversation id in private SharedPreferences, stored as a single JSON
 * object under a key equal to the file name. Every public call reads and decodes the whole map
 * through getDrafts, and the two writers change it and re-encode it through setDrafts. Nothing is
 * cached between calls, so each update rewrites the full map.
 */
package com.melvinia.beacon

import android.content.Context
import android.content.SharedPreferences

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class BeaconDraftsProvider(context: Context) {

    private val PREFS_FILENAME = "com.melvinia.beacon.prefs.draft"
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    fun setConversationDraft(conversationId: String, draft: String) {
        getDrafts().let { drafts ->
            drafts[conversationId] = draft
            setDrafts(drafts)
        }
    }

    fun resetConversationDraft(conversationId: String) {
        getDrafts().let { drafts ->
            drafts.remove(conversationId)
            setDrafts(drafts)
        }
    }

    /**
     * Returns an empty string when the conversation has no entry.
     */
    fun conversationDraft(conversationId: String): String =
        getDrafts().let { drafts -> if (drafts.containsKey(conversationId)) drafts[conversationId]!! else "" }

    /**
     * An entry stored as an empty string counts as no draft, the same as a missing entry.
     */
    fun conversationHasDraft(conversationId: String): Boolean =
        getDrafts().let { drafts -> if (drafts.containsKey(conversationId)) drafts[conversationId]!!.isNotEmpty() else false }

    private fun getDrafts(): MutableMap<String, String> {
        // A missing key falls back to the empty default, which yields a new empty map.
        val data: String = prefs.getString(PREFS_FILENAME, "")
        if (data.isEmpty()) {
            return mutableMapOf()
        }

        val moshi = Moshi.Builder().build()
        val draftsMap = Types.newParameterizedType(Map::class.java, String::class.java, String::class.java)
        val jsonAdapter = moshi.adapter<MutableMap<String, String>>(draftsMap)
        return jsonAdapter.fromJson(data)!!
    }

    private fun setDrafts(value: Map<String, String>) {
        val moshi = Moshi.Builder().build()
        val draftsMap = Types.newParameterizedType(Map::class.java, String::class.java, String::class.java)
        val jsonAdapter = moshi.adapter<Map<String, String>>(draftsMap)
        val data = jsonAdapter.toJson(value)
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the next getDrafts already sees the change.
        prefs.edit().putString(PREFS_FILENAME, data).apply()
    }
}
