/*
 * Persists Beacon SDK settings in one private SharedPreferences file, with a getter and setter per
 * key. Building an instance stamps the SDK version, marks the beacon enabled and creates an
 * install id once. setBeaconConfig later copies a BeaconConfig's flags into storage, and
 * getContactFormOptions reads five of them back as a BeaconContactForm. Every setter writes with
 * apply(), so reads see the new value at once while the disk write happens in the background.
 */
package com.melvinia.beacon

import android.content.Context
import android.content.SharedPreferences
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfig
import com.melvinia.beacon.internal.core.model.BeaconContactForm
import java.util.UUID

class BeaconPreferences constructor(context: Context) : BeaconDatastore {

    val BEACON_ID = "com.melvinia.beacon.BEACON_ID"
    val LOGS_ENABLED = "com.melvinia.beacon.LOGS_ENABLED"
    val USER_ID = "com.melvinia.beacon.USER_ID"
    val SDK_VERSION = "com.melvinia.beacon.SDK_VERSION"

    val PREFS_FILENAME = "com.melvinia.beacon.prefs"
    val SIGNATURE = "com.melvinia.beacon.SIGNATURE"
    val INSTALL_ID = "com.melvinia.beacon.INSTALL_ID"
    val AUTH_TYPE = "com.melvinia.beacon.AUTH_TYPE"

    val BEACON_DOCS_ENABLED = "com.melvinia.beacon.BEACON_DOCS_ENABLED"
    val BEACON_CHAT_ENABLED = "com.melvinia.beacon.BEACON_CHAT_ENABLED"
    val BEACON_ENABLED = "com.melvinia.beacon.BEACON_ENABLED"

    val ALLOW_ATTACHMENTS = "com.melvinia.beacon.ALLOW_ATTACHMENTS"
    val SHOW_NAME = "com.melvinia.beacon.SHOW_NAME"
    val CUSTOM_FIELDS_ENABLED = "com.melvinia.beacon.CUSTOM_FIELDS_ENABLED"
    val SHOW_SUBJECT = "com.melvinia.beacon.SHOW_SUBJECT"
    val SHOW_GET_IN_TOUCH = "com.melvinia.beacon.SHOW_GET_IN_TOUCH"

    /**
     * Declared after PREFS_FILENAME and before the init block because Kotlin runs property
     * initializers and init blocks in text order; moving it below init would leave prefs unset
     * when setInitialValues runs and make construction fail.
     */
    val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    init {
        // Runs on every construction, so the stored SDK version and enabled flag are reset each
        // time, even if a caller had set them otherwise before.
        setInitialValues()
    }

    /**
     * Falls back to the built version name only when the key is absent, which the init block
     * prevents for any constructed instance.
     */
    override fun getSdkVersion(): String =
        prefs.getString(SDK_VERSION, BuildConfig.VERSION_NAME)

    override fun setSdkVersion(value: String) =
        prefs.edit().putString(SDK_VERSION, value).apply()

    override fun getBeaconId(): String =
        prefs.getString(BEACON_ID, "")

    override fun setBeaconId(value: String) =
        prefs.edit().putString(BEACON_ID, value).apply()

    override fun getUserId(): String =
        prefs.getString(USER_ID, "")

    override fun setUserId(value: String) =
        prefs.edit().putString(USER_ID, value).apply()

    override fun getLogsEnabled(): Boolean =
        prefs.getBoolean(LOGS_ENABLED, false)

    override fun setLogsEnabled(value: Boolean) =
        prefs.edit().putBoolean(LOGS_ENABLED, value).apply()

    override fun getDocsEnabled(): Boolean =
        prefs.getBoolean(BEACON_DOCS_ENABLED, false)

    override fun setDocsEnabled(value: Boolean) =
        prefs.edit().putBoolean(BEACON_DOCS_ENABLED, value).apply()

    override fun getChatEnabled(): Boolean =
        prefs.getBoolean(BEACON_CHAT_ENABLED, false)

    override fun setChatEnabled(value: Boolean) =
        prefs.edit().putBoolean(BEACON_CHAT_ENABLED, value).apply()

    override fun getBeaconEnabled(): Boolean =
        prefs.getBoolean(BEACON_ENABLED, false)

    override fun setBeaconEnabled(value: Boolean) =
        prefs.edit().putBoolean(BEACON_ENABLED, value).apply()

    override fun getSignature(): String =
        prefs.getString(SIGNATURE, "")

    override fun setSignature(value: String) =
        prefs.edit().putString(SIGNATURE, value).apply()

    override fun getInstallId(): String =
        prefs.getString(INSTALL_ID, "")

    override fun setInstallId(value: String) =
        prefs.edit().putString(INSTALL_ID, value).apply()

    /**
     * valueOf throws IllegalArgumentException when no name has been stored yet or the stored text
     * names no constant, so setAuthType or setBeaconConfig must run before this is read.
     */
    override fun getAuthType(): BeaconAuthType =
        BeaconAuthType.valueOf(prefs.getString(AUTH_TYPE, ""))

    /**
     * Stores the constant's name so getAuthType can map it back with valueOf; renaming a constant
     * leaves previously stored values unreadable.
     */
    override fun setAuthType(value: BeaconAuthType) =
        prefs.edit().putString(AUTH_TYPE, value.name).apply()

    override fun getCustomFieldsEnabled(): Boolean =
        prefs.getBoolean(CUSTOM_FIELDS_ENABLED, false)

    override fun setCustomFieldsEnabled(value: Boolean) =
        prefs.edit().putBoolean(CUSTOM_FIELDS_ENABLED, value).apply()

    override fun getAllowAttachments(): Boolean =
        prefs.getBoolean(ALLOW_ATTACHMENTS, false)

    override fun setAllowAttachments(value: Boolean) =
        prefs.edit().putBoolean(ALLOW_ATTACHMENTS, value).apply()

    override fun getShowName(): Boolean =
        prefs.getBoolean(SHOW_NAME, false)

    override fun setShowName(value: Boolean) =
        prefs.edit().putBoolean(SHOW_NAME, value).apply()

    override fun getShowSubject(): Boolean =
        prefs.getBoolean(SHOW_SUBJECT, false)

    override fun setShowSubject(value: Boolean) =
        prefs.edit().putBoolean(SHOW_SUBJECT, value).apply()

    override fun getShowGetInTouch(): Boolean =
        prefs.getBoolean(SHOW_GET_IN_TOUCH, false)

    override fun setShowGetInTouch(value: Boolean) =
        prefs.edit().putBoolean(SHOW_GET_IN_TOUCH, value).apply()


    /**
     * Sets the SDK default values when instantiated
     */
    override fun setInitialValues() {
        setSdkVersion(BuildConfig.VERSION_NAME)
        setBeaconEnabled(true)
        // Only the first construction for this prefs file creates the id; later instances keep the
        // stored one, so it stays stable across launches until the app's data is cleared.
        if(getInstallId().isEmpty()) {
            setInstallId(UUID.randomUUID().toString())
        }
    }

    /**
     * Each config flag is written through its own setter and separate apply(), covering docs,
     * chat, auth type and the five contact form options.
     */
    override fun setBeaconConfig(config: BeaconConfig) {
        setDocsEnabled(config.docsEnabled)
        setChatEnabled(config.messagingEnabled)
        setAuthType(config.messaging.authType)
        setCustomFieldsEnabled(config.messaging.contactForm.customFieldsEnabled)
        setAllowAttachments(config.messaging.contactForm.allowAttachments)
        setShowName(config.messaging.contactForm.showName)
        setShowSubject(config.messaging.contactForm.showSubject)
        setShowGetInTouch(config.messaging.contactForm.showGetInTouch)
    }

    override fun getContactFormOptions() : BeaconContactForm {
        // Arguments are passed by position, so this order must match BeaconContactForm's parameter
        // order; since all five are booleans, a mismatch would still compile and silently swap
        // flags.
        return BeaconContactForm(getShowName(), getShowSubject(), getAllowAttachments(), getCustomFieldsEnabled(), getShowGetInTouch())
    }
}
