/*
 * Runs Beacon SDK setup from the ContentProvider lifecycle, which supplies a Context without any
 * explicit call from app code. onCreate reads a manifest meta-data flag; when auto-init is
 * enabled, it builds a DefaultBeaconDatastore stamped with the package name and hands it to
 * Beacon. ThreeTen time-zone data is initialised whether or not auto-init runs. Every data
 * operation throws SDKInitException, because the provider serves no data.
 */
package com.melvinia.beacon

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import com.melvinia.beacon.internal.response.DefaultBeaconDatastore
import com.jakewharton.threetenabp.AndroidThreeTen
import timber.log.Timber

class BeaconInitProvider : ContentProvider() {

    private val autoInitKey = "com.melvinia.beacon.SDKAutoInitialise"

    /**
     * The default behaviour is assume we are auto-initializing, unless told otherwise.
     */
    private val defaultAutoInit = true

    override fun onCreate(): Boolean {
        context?.let { context ->
            if (isAutoInitEnabled(context)) {
                val dataStore = initDataStore(context)
                Beacon.setDatastore(dataStore)
            }

            AndroidThreeTen.init(context)
        }

        // Reports success even when context was null and no setup ran.
        return true
    }

    private fun isAutoInitEnabled(context: Context): Boolean {
        // Below API 21, auto-init is off regardless of the manifest flag.
        return Build.VERSION.SDK_INT >= 21 && readAutoInitFlag(context)
    }

    private fun readAutoInitFlag(context: Context): Boolean {
        try {
            val info = context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA)
            // A missing metaData bundle and an absent key both fall back to defaultAutoInit, so
            // auto-init stays on unless the manifest sets the key to false.
            return info.metaData?.getBoolean(autoInitKey, defaultAutoInit) ?: defaultAutoInit
        } catch (e: PackageManager.NameNotFoundException) {
            Timber.e(e, "Error finding the meta data key $autoInitKey, defaulting to false - auto initialising the Beacon SDK")
            return defaultAutoInit
        }
    }

    /**
     * Each CRUD override throws, and the exception's constructor also logs the message as a
     * developer warning.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        throw SDKInitException("Don't use this method, this Provider is to initialize the Beacon with Context")
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        throw SDKInitException("Don't use this method, this Provider is to initialize the Beacon with Context")
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        throw SDKInitException("Don't use this method, this Provider is to initialize the Beacon with Context")
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        throw SDKInitException("Don't use this method, this Provider is to initialize the Beacon with Context")
    }

    override fun getType(uri: Uri): String {
        throw SDKInitException("Don't use this method, this Provider is to initialize the Beacon with Context")
    }

    companion object {

        /**
         * Builds the same datastore onCreate uses, so a caller with auto-init disabled can pass
         * the result to Beacon.setDatastore itself.
         */
        fun initDataStore(context: Context): BeaconDatastore {
            val dataStore = DefaultBeaconDatastore(context)
            dataStore.setPackageName(context.packageName)
            return dataStore
        }

        /**
         * Reads back through Beacon rather than holding its own reference.
         */
        fun datastore(): BeaconDatastore = Beacon.datastore()

    }
}
