/*
 * Runs as a ContentProvider when the app process starts. Unless the device is below Lollipop or
 * the manifest flag turns it off, it builds a preferences-backed datastore stamped with the
 * package name and hands it to Beacon. ThreeTen time-zone data is initialised whether or not
 * auto-init runs. Every data-access method throws SDKInitException, because the provider only
 * serves as a start-up hook.
 */
package com.melvinia.beacon

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import com.melvinia.beacon.datastore.PrefsBeaconDatastore
import com.jakewharton.threetenabp.AndroidThreeTen
import timber.log.Timber

/**
 * Automatically initialises a [Beacon] instance, by preparing the data store that is used by
 * the SDK. Depending on the configuration, use this provider to
 * automatically initialise the Beacon SDK on start-up of your application.
 */
class BeaconInitProvider : ContentProvider() {

  /**
   * Manifest meta-data key read by readAutoInitFlag; when the key or the whole meta-data bundle is
   * absent, auto-init defaults to on.
   */
  private val autoInitMetaKey = "com.melvinia.beacon.SDKAutoInitialise"
  private val autoInitDefault = true
  private fun isAutoInitEnabled(context: Context): Boolean {
    // Below Lollipop the datastore is never set up here, whatever the manifest says.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false
    return readAutoInitFlag(context)
  }

  private fun readAutoInitFlag(context: Context): Boolean = try {
    val packageManager = context.packageManager
    val applicationInfo = packageManager.getApplicationInfo(
        context.packageName,
        PackageManager.GET_META_DATA
    )
    // metaData is null when the app declares no meta-data at all, hence the fallback to the
    // default.
    applicationInfo.metaData?.getBoolean(autoInitMetaKey, autoInitDefault) ?: autoInitDefault
  } catch (e: PackageManager.NameNotFoundException) {
    Timber.e(
        e,
        "Error finding the meta data key $autoInitMetaKey, defaulting to false - auto initialising the Beacon SDK"
    )
    autoInitDefault
  }

  /**
   * A null context returns true with no setup. Otherwise only the datastore depends on the flag,
   * and AndroidThreeTen.init always runs.
   */
  override fun onCreate(): Boolean = context?.let {
    if (isAutoInitEnabled(it)) {
      Beacon.setDatastore(initDataStore(it))
    }
    AndroidThreeTen.init(it)
    true
  } ?: true

  /**
   * Each data-access method throws SDKInitException, whose constructor also logs the message as a
   * developer warning.
   */
  override fun insert(
    uri: Uri,
    values: ContentValues?
  ): Uri {
    throw SDKInitException("Don't use this method, this Provider is to initialize the Beacon with Context")
  }

  override fun query(
    uri: Uri,
    projection: Array<String>?,
    selection: String?,
    selectionArgs: Array<String>?,
    sortOrder: String?
  ): Cursor {
    throw SDKInitException("Don't use this method, this Provider is to initialize the Beacon with Context")
  }

  override fun update(
    uri: Uri,
    values: ContentValues?,
    selection: String?,
    selectionArgs: Array<String>?
  ): Int {
    throw SDKInitException("Don't use this method, this Provider is to initialize the Beacon with Context")
  }

  override fun delete(
    uri: Uri,
    selection: String?,
    selectionArgs: Array<String>?
  ): Int {
    throw SDKInitException("Don't use this method, this Provider is to initialize the Beacon with Context")
  }

  override fun getType(uri: Uri): String {
    throw SDKInitException("Don't use this method, this Provider is to initialize the Beacon with Context")
  }

  companion object {

    /**
     * appId is assigned on the concrete PrefsBeaconDatastore straight after construction, so it
     * always equals the host app's package name.
     */
    fun initDataStore(context: Context): BeaconDatastore =
        PrefsBeaconDatastore(context).also { it.appId = context.packageName }

    fun datastore(): BeaconDatastore = Beacon.getDatastore()
  }
}
