/*
 * Uses the creation of a ContentProvider as a startup hook: when the system creates the provider,
 * onCreate initializes Beacon and then the ThreeTen time library with the provider's context. The
 * provider serves no data, so every data method throws SDKInitException.
 */
package com.melvinia.beacon

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

import com.jakewharton.threetenabp.AndroidThreeTen

internal class BeaconInitProvider : ContentProvider() {

    /**
     * Returning true reports a successful load; Beacon.init runs first, so code inside it runs
     * before ThreeTen is initialized.
     */
    override fun onCreate(): Boolean {
        Beacon.init(context)
        AndroidThreeTen.init(context)
        return true
    }

    /**
     * Building the exception logs its message before the throw, so misuse still leaves a
     * DeveloperError warning even if the caller catches it.
     */
    override fun insert(uri: Uri?, values: ContentValues?): Uri {
        throw SDKInitException("Don't use this method, this Provider is to initialize the Beacon")
    }

    override fun query(
        uri: Uri?,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        throw SDKInitException("Don't use this method, this Provider is to initialize the Beacon")
    }

    override fun update(
        uri: Uri?,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        throw SDKInitException("Don't use this method, this Provider is to initialize the Beacon")
    }

    override fun delete(uri: Uri?, selection: String?, selectionArgs: Array<out String>?): Int {
        throw SDKInitException("Don't use this method, this Provider is to initialize the Beacon")
    }

    override fun getType(uri: Uri?): String {
        throw SDKInitException("Don't use this method, this Provider is to initialize the Beacon")
    }

}
