/*
 * Persists the SDK's settings in one private SharedPreferences file, implementing BeaconDatastore
 * with one key per property. Each getter reads straight from the preferences with a fallback for a
 * missing key, and each setter makes its own edit and apply, so nothing is cached in the object.
 * Construction seeds the SDK version and a one-time install id; setBeaconConfig then copies a
 * BeaconConfig into the flags, and getContactFormOptions reads five of them back.
 */
package com.melvinia.beacon

import android.content.Context
import android.content.SharedPreferences

import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconContactForm

import java.util.UUID

/**
 * Preferences that are saved during the running of the SDK app
 */
class BeaconPreferences(context: Context) : BeaconDatastore {

    /**
     * These strings are the stored keys, so renaming one leaves previously saved values unread
     * under the new name.
     */
    private val BEACON_ID = "com.melvinia.beacon.BEACON_ID"
    private val LOGS_ENABLED = "com.melvinia.beacon.LOGS_ENABLED"
    private val USER_ID = "com.melvinia.beacon.USER_ID"
    private val SDK_VERSION = "com.melvinia.beacon.SDK_VERSION"
    private val PREFS_FILENAME = "com.melvinia.beacon.prefs"
    private val SIGNATURE = "com.melvinia.beacon.SIGNATURE"
    private val INSTALL_ID = "com.melvinia.beacon.INSTALL_ID"
    private val AUTH_TYPE = "com.melvinia.beacon.AUTH_TYPE"
    private val BEACON_DOCS_ENABLED = "com.melvinia.beacon.BEACON_DOCS_ENABLED"
    private val BEACON_MESSAGING_ENABLED = "com.melvinia.beacon.BEACON_MESSAGING_ENABLED"
    private val BEACON_CHAT_ENABLED = "com.melvinia.beacon.BEACON_CHAT_ENABLED"
    private val ALLOW_ATTACHMENTS = "com.melvinia.beacon.ALLOW_ATTACHMENTS"
    private val SHOW_NAME = "com.melvinia.beacon.SHOW_NAME"
    private val CUSTOM_FIELDS_ENABLED = "com.melvinia.beacon.CUSTOM_FIELDS_ENABLED"
    private val SHOW_SUBJECT = "com.melvinia.beacon.SHOW_SUBJECT"
    private val SHOW_GET_IN_TOUCH = "com.melvinia.beacon.SHOW_GET_IN_TOUCH"

    /**
     * Must stay above the init block: Kotlin runs initializers in source order, and
     * setInitialValues uses prefs.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    init {
        setInitialValues()
    }

    /**
     * The non-null default is what makes the !! hold when the key is absent; here it falls back to
     * the build's version name.
     */
    override var sdkVersion: String
        get() = prefs.getString(SDK_VERSION, BuildConfig.VERSION_NAME)!!
        set(value) {
            prefs.edit().putString(SDK_VERSION, value).apply()
        }

    override var beaconId: String
        get() = prefs.getString(BEACON_ID, "")!!
        set(value) {
            prefs.edit().putString(BEACON_ID, value).apply()
        }

    override var userId: String
        get() = prefs.getString(USER_ID, "")!!
        set(value) {
            prefs.edit().putString(USER_ID, value).apply()
        }

    override var logsEnabled: Boolean
        get() = prefs.getBoolean(LOGS_ENABLED, false)
        set(value) {
            prefs.edit().putBoolean(LOGS_ENABLED, value).apply()
        }

    override var docsEnabled: Boolean
        get() = prefs.getBoolean(BEACON_DOCS_ENABLED, false)
        set(value) = prefs.edit().putBoolean(BEACON_DOCS_ENABLED, value).apply()

    override var messagingEnabled: Boolean
        get() = prefs.getBoolean(BEACON_MESSAGING_ENABLED, false)
        set(value) = prefs.edit().putBoolean(BEACON_MESSAGING_ENABLED, value).apply()

    override var chatEnabled: Boolean
        get() = prefs.getBoolean(BEACON_CHAT_ENABLED, false)
        set(value) = prefs.edit().putBoolean(BEACON_CHAT_ENABLED, value).apply()

    override var signature: String
        get() = prefs.getString(SIGNATURE, "")!!
        set(value) {
            prefs.edit().putString(SIGNATURE, value).apply()
        }

    override var installId: String
        get() = prefs.getString(INSTALL_ID, "")!!
        set(value) {
            prefs.edit().putString(INSTALL_ID, value).apply()
        }

    /**
     * The enum name is read back with valueOf, so a value must be written first; the empty default
     * names no constant and valueOf throws IllegalArgumentException.
     */
    override var authType: BeaconAuthType
        get() = BeaconAuthType.valueOf(prefs.getString(AUTH_TYPE, "")!!)
        set(value) {
            prefs.edit().putString(AUTH_TYPE, value.name).apply()
        }

    override var customFieldsEnabled: Boolean
        get() = prefs.getBoolean(CUSTOM_FIELDS_ENABLED, false)
        set(value) = prefs.edit().putBoolean(CUSTOM_FIELDS_ENABLED, value).apply()

    override var allowAttachments: Boolean
        get() = prefs.getBoolean(ALLOW_ATTACHMENTS, false)
        set(value) = prefs.edit().putBoolean(ALLOW_ATTACHMENTS, value).apply()

    override var showName: Boolean
        get() = prefs.getBoolean(SHOW_NAME, false)
        set(value) = prefs.edit().putBoolean(SHOW_NAME, value).apply()

    override var showSubject: Boolean
        get() = prefs.getBoolean(SHOW_SUBJECT, false)
        set(value) = prefs.edit().putBoolean(SHOW_SUBJECT, value).apply()

    override var showGetInTouch: Boolean
        get() = prefs.getBoolean(SHOW_GET_IN_TOUCH, false)
        set(value) = prefs.edit().putBoolean(SHOW_GET_IN_TOUCH, value).apply()


    /**
     * Runs on every construction: the version is always overwritten, but the install id is
     * generated only when none is stored, so it persists across instances and launches.
     */
    override fun setInitialValues() {

        sdkVersion = BuildConfig.VERSION_NAME

        if (installId.isEmpty()) {
            installId = UUID.randomUUID().toString()
        }
    }

    /**
     * A fresh install reads the empty default, so it reports logged out until userId is set.
     */
    override fun isLoggedIn() = userId.isNotEmpty()

    override fun setBeaconConfig(config: BeaconConfig) {
        // With messaging null, authType, chatEnabled and the form flags keep their stored values;
        // likewise authType alone when null, and the five form flags when contactForm is null.
        config.messaging?.let { messaging ->
            messaging.authType?.let {
                authType = it
            }
            chatEnabled = messaging.chatEnabled
            messaging.contactForm?.let { form ->
                customFieldsEnabled = form.customFieldsEnabled
                allowAttachments = form.allowAttachments
                showName = form.showName
                showSubject = form.showSubject
                showGetInTouch = form.showGetInTouch
            }

        }
        // These sit outside the messaging block, so every call overwrites them; a config with
        // messaging null and docsEnabled false still turns docs off.
        messagingEnabled = config.messagingEnabled
        docsEnabled = config.docsEnabled

    }


    /**
     * Arguments are positional Booleans, so their order must match BeaconContactForm's
     * constructor; a swap compiles but mixes up flags.
     */
    override fun getContactFormOptions() =
        BeaconContactForm(
            showName,
            showSubject,
            allowAttachments,
            customFieldsEnabled,
            showGetInTouch
        )
}
