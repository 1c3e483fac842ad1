/*
 * Persists the Beacon SDK's local state in one private SharedPreferences file: identity keys, the
 * user profile, the visitor flag, push token data, the remote config and its overrides, and form
 * drafts. Plain values are stored directly. Maps, forms, article lists and config are turned into
 * JSON through MoshiParser adapters and decoded again on every read, falling back to an empty or
 * invalid default when the stored text is blank or decodes to null. Nothing is cached, so each
 * getter reflects the file as it is now. Profile setters route through saveBeaconUserString, which
 * raises shouldIdentifyCustomer.
 */
package com.melvinia.beacon.internal.core.data

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.internal.core.BeaconParser
import com.melvinia.beacon.internal.core.extensions.getStringOrDefault
import com.melvinia.beacon.internal.core.extensions.getStringOrEmpty
import com.melvinia.beacon.internal.core.extensions.isValidEmail
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.ChatConfigApi
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.core.model.DisplayConfigApi
import com.melvinia.beacon.internal.core.model.SdkVersion
import com.melvinia.beacon.internal.core.model.invalidBeacon
import com.melvinia.beacon.internal.core.util.URLValidator
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.model.emptyBeaconConfigOverrides
import com.melvinia.beacon.model.emptyPreFilledForm
import timber.log.Timber
import java.util.UUID

/**
 * Collaborators are constructor parameters with defaults, so tests can swap the map cleaner, the
 * attribute validator and the upgrade callback without touching storage.
 */
class BeaconPreferences(
    context: Context,
    private val sessionAttributeMapCleaner: SessionAttributeMapCleaner = SessionAttributeMapCleaner(),
    private val beaconSpecialAttributesValidator: BeaconSpecialAttributesValidator =
        BeaconSpecialAttributesValidator(URLValidator()),
    private val sdkUpgradeCallback: SdkUpgradeCallback = DropConfigSdkUpgradeCallback()
) : BeaconDatastore {

    /**
     * Each key is the full string stored in the file. Changing a value here orphans data already
     * saved under the old string.
     */
    private val BEACON_ID = "com.melvinia.beacon.BEACON_ID"
    private val LOGS_ENABLED = "com.melvinia.beacon.LOGS_ENABLED"
    private val EMAIL = "com.melvinia.beacon.EMAIL"
    private val NAME = "com.melvinia.beacon.NAME"
    private val COMPANY = "com.melvinia.beacon.COMPANY"
    private val JOB_TITLE = "com.melvinia.beacon.JOB_TITLE"
    private val AVATAR = "com.melvinia.beacon.AVATAR"
    private val USER_ATTRIBUTES = "com.melvinia.beacon.USER_ATTRIBUTES"
    private val IS_VISITOR = "com.melvinia.beacon.IS_VISITOR"
    private val SHOW_PREFILLED_CUSTOM_FIELDS = "com.melvinia.beacon.SHOW_PREFILLED_CUSTOM_FIELDS"
    private val SIGNATURE = "com.melvinia.beacon.SIGNATURE"
    private val INSTALL_ID = "com.melvinia.beacon.INSTALL_ID"
    private val SESSION_ATTRIBUTES = "com.melvinia.beacon.SESSION_ATTRIBUTES"
    private val SHOULD_IDENTIFY_CUSTOMER = "com.melvinia.beacon.SHOULD_IDENTIFY_CUSTOMER"
    private val APP_ID = "com.melvinia.beacon.APP_ID"

    private val PUSH_TOKEN = "com.melvinia.beacon.PUSH_TOKEN"
    private val PUSH_TOKEN_REGISTERED = "com.melvinia.beacon.PUSH_TOKEN_REGISTERED"

    private val PREFILL_FORM = "com.melvinia.beacon.PREFILL_FORM"
    private val CONFIG_OVERRIDES = "com.melvinia.beacon.CONFIG_OVERRIDES"
    private val CONFIG = "com.melvinia.beacon.CONFIG"
    /**
     * Stored data lives under the longer key string on the next line, not under a key matching
     * this field's name.
     */
    private val ARTICLE_SUGGESTION_OVERRIDES =
        "com.melvinia.beacon.ARTICLE_SUGGESTION_WITH_LINK_SUPPORT_OVERRIDES"
    private val SAVED_CONTACT_FORM_DRAFT = "com.melvinia.beacon.SAVED_CONTACT_FORM_DRAFT"
    private val HAS_PREVIOUS_CONVERSATIONS = "com.melvinia.beacon.HAS_PREVIOUS_CONVERSATIONS"
    private val SDK_VERSION = "com.melvinia.beacon.SDK_VERSION"

    private val parser: BeaconParser = MoshiParser

    /**
     * MODE_PRIVATE keeps the file to this app. PREFS_FILENAME comes from the companion object.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below prefs and the
     * key fields it reads through installId and sdkVersion.
     */
    init {
        setInitialValues()
        handleSdkUpgrade()
    }

    /**
     * Passes the stored version and the current one to SdkVersionChecker, with a lambda that hands
     * this datastore to sdkUpgradeCallback. The current version is then written unconditionally,
     * so the next construction compares against it.
     */
    private fun handleSdkUpgrade() {
        val beaconSdkVersion = SdkVersion("2.1.2")
        SdkVersionChecker.invoke(sdkVersion, beaconSdkVersion) {
            sdkUpgradeCallback.onUpgrade(this)
        }
        sdkVersion = beaconSdkVersion
    }

    /**
     * Has no backing field: each read parses the stored string, falling back to
     * SdkVersion.DEFAULT's value, and each write is an asynchronous apply.
     */
    private var sdkVersion: SdkVersion
        get() {
            val versionAsString = prefs.getStringOrDefault(
                SDK_VERSION,
                SdkVersion.DEFAULT.value
            )

            return SdkVersion(versionAsString)
        }
        private set(value) {
            prefs.edit().putString(SDK_VERSION, value.value).apply()
        }

    override var beaconId: String
        get() {
            return prefs.getStringOrEmpty(BEACON_ID)
        }
        set(value) {
            prefs.edit().putString(BEACON_ID, value).apply()
        }

    override var email: String
        get() {
            return prefs.getStringOrEmpty(EMAIL)
        }
        set(value) {
            // An empty value removes the key without raising shouldIdentifyCustomer. A valid
            // address is saved and raises it. An invalid one, such as "not-an-email", is only
            // logged, and the previously stored email stays in place.
            when {
                value.isEmpty() -> {
                    // Allow empty value to be set
                    prefs.edit().remove(EMAIL).apply()
                    Timber.w("Email is empty so removing")
                }
                value.isValidEmail() -> saveBeaconUserString(EMAIL, value)
                else -> Timber.w("Email: $value *not* saved as was invalid")
            }
        }

    /**
     * Not validated: any text, including "", is stored as is, and every assignment raises
     * shouldIdentifyCustomer.
     */
    override var name: String
        get() {
            return prefs.getStringOrEmpty(NAME)
        }
        set(value) = saveBeaconUserString(NAME, value)

    override var hasPreviousConversations: Boolean
        get() = prefs.getBoolean(HAS_PREVIOUS_CONVERSATIONS, false)
        set(value) {
            prefs.edit().putBoolean(HAS_PREVIOUS_CONVERSATIONS, value).apply()
        }

    override var company: String
        get() {
            return prefs.getStringOrEmpty(COMPANY)
        }
        set(value) = saveBeaconUserString(COMPANY, value)

    override var jobTitle: String
        get() {
            return prefs.getStringOrEmpty(JOB_TITLE)
        }
        set(value) = saveBeaconUserString(JOB_TITLE, value)

    override var avatar: String
        get() {
            return prefs.getStringOrEmpty(AVATAR)
        }
        set(value) {
            saveBeaconUserString(AVATAR, value)
        }

    /**
     * Defaults to true, so a fresh install counts as a visitor until login sets it false. logout
     * restores true.
     */
    override var isVisitor: Boolean
        get() = prefs.getBoolean(IS_VISITOR, true)
        set(value) {
            prefs.edit().putBoolean(IS_VISITOR, value).apply()
        }

    override var showPrefilledCustomFields: Boolean
        get() = prefs.getBoolean(SHOW_PREFILLED_CUSTOM_FIELDS, true)
        set(value) {
            prefs.edit().putBoolean(SHOW_PREFILLED_CUSTOM_FIELDS, value).apply()
        }

    override var logsEnabled: Boolean
        get() = prefs.getBoolean(LOGS_ENABLED, false)
        set(value) {
            prefs.edit().putBoolean(LOGS_ENABLED, value).apply()
        }

    /**
     * Derived values like this one decode both the config and the overrides on every access,
     * through configWithOverrides.
     */
    override val docsEnabled: Boolean
        get() = configWithOverrides.docsEnabled

    override val messagingEnabled: Boolean
        get() = configWithOverrides.messagingEnabled

    override val chatEnabled: Boolean
        get() = configWithOverrides.messaging.chatEnabled

    /**
     * A null in the overrides means no override was set, which this getter reports as true. The
     * setter reads the whole overrides object, copies it with one field changed and writes it
     * back, so other overrides survive. For example, {docsEnabled=false} becomes
     * {docsEnabled=false, messagingEnabled=false}.
     */
    override var overrideMessagingEnabled: Boolean
        get() = beaconConfigOverrides.messagingEnabled ?: true
        set(enabled) {
            beaconConfigOverrides = beaconConfigOverrides.copy(
                messagingEnabled = enabled
            )
        }

    override var overrideChatEnabled: Boolean
        get() = beaconConfigOverrides.chatEnabled ?: true
        set(enabled) {
            beaconConfigOverrides = beaconConfigOverrides.copy(
                chatEnabled = enabled
            )
        }

    override var overrideDocsEnabled: Boolean
        get() = beaconConfigOverrides.docsEnabled ?: true
        set(enabled) {
            beaconConfigOverrides = beaconConfigOverrides.copy(
                docsEnabled = enabled
            )
        }

    override var signature: String
        get() = prefs.getStringOrEmpty(SIGNATURE)
        set(signature) {
            prefs.edit().putString(SIGNATURE, signature).apply()
        }

    override var installId: String
        get() = prefs.getStringOrEmpty(INSTALL_ID)
        set(value) {
            prefs.edit().putString(INSTALL_ID, value).apply()
        }

    override val authType: BeaconAuthType
        get() = configWithOverrides.messaging.authType

    override var shouldIdentifyCustomer: Boolean
        get() = prefs.getBoolean(SHOULD_IDENTIFY_CUSTOMER, false)
        set(value) {
            prefs.edit().putBoolean(SHOULD_IDENTIFY_CUSTOMER, value).apply()
        }

    /**
     * The getter returns a fresh mutable copy, so changing that map persists nothing until it is
     * assigned back. JSON that decodes to null yields an empty map. The setter goes through
     * saveBeaconUserString and so raises shouldIdentifyCustomer.
     */
    override var userAttributes: MutableMap<String, String>
        get() {
            val json = prefs.getStringOrEmpty(USER_ATTRIBUTES)
            return if (json.isNotBlank()) {
                MoshiParser.adapter<Map<String, String>>(Map::class.java, String::class.java, String::class.java)
                    .fromJson(json)?.toMutableMap() ?: mutableMapOf()
            } else {
                mutableMapOf()
            }
        }
        set(userMap) {
            val mapJson = MoshiParser.adapter<Map<String, String>>(Map::class.java, String::class.java, String::class.java)
                .toJson(userMap)
            saveBeaconUserString(USER_ATTRIBUTES, mapJson)
        }

    override var sessionAttributes: MutableMap<String, String>
        get() {
            val json = prefs.getStringOrEmpty(SESSION_ATTRIBUTES)
            return if (json.isNotBlank()) {
                MoshiParser.adapter<Map<String, String>>(Map::class.java, String::class.java, String::class.java)
                    .fromJson(json)?.toMutableMap() ?: mutableMapOf()
            } else {
                mutableMapOf()
            }
        }
        set(userMap) {
            // The map passes through sessionAttributeMapCleaner before serialization, so what is
            // stored, and later read back, can differ from what the caller assigned. Unlike
            // userAttributes, this write does not raise shouldIdentifyCustomer.
            val cleanedUserMap = sessionAttributeMapCleaner.clean(userMap)
            val mapJson = MoshiParser.adapter<Map<String, String>>(Map::class.java, String::class.java, String::class.java)
                .toJson(cleanedUserMap)

            prefs.edit()
                .putString(SESSION_ATTRIBUTES, mapJson)
                .apply()
        }

    /**
     * Blank or null-decoding JSON yields emptyPreFilledForm(), so callers never see null.
     */
    override var preFilledForm: PreFilledForm
        get() {
            val json = prefs.getStringOrEmpty(PREFILL_FORM)
            return if (json.isNotBlank()) {
                MoshiParser.adapter<PreFilledForm>(PreFilledForm::class.java).fromJson(json) ?: emptyPreFilledForm()
            } else {
                emptyPreFilledForm()
            }
        }
        set(value) {
            val configJson = MoshiParser.adapter<PreFilledForm>(PreFilledForm::class.java).toJson(value)
            prefs.edit().putString(PREFILL_FORM, configJson).apply()
        }

    /**
     * When nothing is stored, emptyBeaconConfigOverrides() is returned, and every override getter
     * above then reports true.
     */
    override var beaconConfigOverrides: BeaconConfigOverrides
        get() {
            val json = prefs.getStringOrEmpty(CONFIG_OVERRIDES)
            return if (json.isNotBlank()) {
                MoshiParser.adapter<BeaconConfigOverrides>(BeaconConfigOverrides::class.java).fromJson(json)
                    ?: emptyBeaconConfigOverrides()
            } else {
                emptyBeaconConfigOverrides()
            }
        }
        set(configOverrides) {
            val configJson = MoshiParser.adapter<BeaconConfigOverrides>(BeaconConfigOverrides::class.java)
                .toJson(configOverrides)
            prefs.edit().putString(CONFIG_OVERRIDES, configJson).apply()
        }

    override val contactFormOptions: ContactFormConfigApi
        get() = configWithOverrides.messaging.contactForm

    override val chatConfig: ChatConfigApi
        get() = configWithOverrides.messaging.chat

    override val displayOptions: DisplayConfigApi
        get() = configWithOverrides.display

    override var appId: String
        get() = prefs.getStringOrEmpty(APP_ID)
        set(value) {
            prefs.edit().putString(APP_ID, value).apply()
        }

    /**
     * Reads the raw config rather than configWithOverrides, so overrides have no effect on this
     * value.
     */
    override val companyName: String?
        get() = config.companyName

    override var pushToken: String
        get() = prefs.getStringOrEmpty(PUSH_TOKEN)
        set(value) {
            prefs.edit().putString(PUSH_TOKEN, value).apply()
        }

    override var pushTokenRegistered: Boolean
        get() = prefs.getBoolean(PUSH_TOKEN_REGISTERED, false)
        set(value) {
            prefs.edit().putBoolean(PUSH_TOKEN_REGISTERED, value).apply()
        }

    /**
     * Missing or null-decoding data gives an empty list.
     */
    override var suggestionArticles: List<SuggestedArticle>
        get() {
            val json = prefs.getStringOrEmpty(ARTICLE_SUGGESTION_OVERRIDES)
            return when {
                json.isNotBlank() -> MoshiParser.adapter<List<SuggestedArticle>>(List::class.java, SuggestedArticle::class.java)
                    .fromJson(json) ?: emptyList()
                else -> emptyList()
            }
        }
        set(suggestionArticles) {
            val configJson = MoshiParser.adapter<List<SuggestedArticle>>(List::class.java, SuggestedArticle::class.java)
                .toJson(suggestionArticles)
            prefs.edit().putString(ARTICLE_SUGGESTION_OVERRIDES, configJson).apply()
        }

    /**
     * Stored separately from preFilledForm under its own key, so clearing one leaves the other
     * untouched.
     */
    override var contactFormDraft: PreFilledForm
        get() {
            val json = prefs.getStringOrEmpty(SAVED_CONTACT_FORM_DRAFT)
            return if (json.isNotBlank()) {
                MoshiParser.adapter<PreFilledForm>(PreFilledForm::class.java).fromJson(json) ?: emptyPreFilledForm()
            } else {
                emptyPreFilledForm()
            }
        }
        set(value) {
            val configJson = MoshiParser.adapter<PreFilledForm>(PreFilledForm::class.java).toJson(value)
            prefs.edit().putString(SAVED_CONTACT_FORM_DRAFT, configJson).apply()
        }

    /**
     * Keeps installId non-empty after init, clear and logout by generating a random UUID only when
     * the stored value is empty. An existing ID is never replaced here.
     */
    override fun setInitialValues() {
        if (installId.isEmpty()) {
            installId = UUID.randomUUID().toString()
        }
    }

    override fun userHasEmail(): Boolean {
        return email.isNotEmpty()
    }

    /**
     * isVisitor flips to false even if the email turns out invalid, in which case the previous
     * email is kept. The name is always stored.
     */
    override fun login(
        email: String,
        name: String
    ) {
        isVisitor = false
        this.name = name
        this.email = email
    }

    /**
     * Each attribute is accepted or rejected on its own, so a bad avatar URL still lets a valid
     * company and job title be saved. Rejected fields keep their earlier values.
     */
    override fun addSpecialAttributes(company: String, jobTitle: String, avatar: String) {

        val attributesValidation = beaconSpecialAttributesValidator.validateAttributes(
            company = company,
            jobTitle = jobTitle,
            avatar = avatar
        )

        if (attributesValidation.isCompanyValid()) {
            this.company = company
        }

        if (attributesValidation.isJobTitleValid()) {
            this.jobTitle = jobTitle
        }

        if (attributesValidation.isAvatarURLValid()) {
            this.avatar = avatar
        }
    }

    /**
     * With nothing stored, or JSON that decodes to null, the getter returns invalidBeacon.
     */
    override var config: BeaconConfigApi
        get() {
            val configJson = prefs.getStringOrEmpty(CONFIG)
            return if (configJson.isNotBlank()) {
                MoshiParser.adapter<BeaconConfigApi>(BeaconConfigApi::class.java).fromJson(configJson) ?: invalidBeacon
            } else {
                invalidBeacon
            }
        }
        @SuppressLint("ApplySharedPref")
        set(configValue) {
            // Written synchronously with commit
            val configJson = MoshiParser.adapter<BeaconConfigApi>(BeaconConfigApi::class.java).toJson(configValue)
            prefs.edit().putString(CONFIG, configJson).commit()
        }

    /**
     * Recomputed on each access from the current config and overrides, so a config written through
     * the setter is picked up at once.
     */
    override val configWithOverrides: BeaconConfigApi
        get() = config.withOverrides(beaconConfigOverrides)

    /**
     * A snapshot built from six separate reads. Later changes do not update an instance already
     * returned.
     */
    override val beaconUser: BeaconUser
        get() = BeaconUser(name, email, company, jobTitle, avatar, userAttributes)

    /**
     * Wipes every key, including config, overrides, beaconId, appId and SDK_VERSION. A later
     * construction therefore reads the default SDK version. setInitialValues must run after the
     * commit to restore an installId.
     */
    @SuppressLint("ApplySharedPref")
    override fun clear() {
        // Written synchronously with commit
        prefs.edit().clear().commit()
        setInitialValues()
    }

    /**
     * Resets user-specific data but keeps beaconId, appId, config, overrides, logsEnabled and
     * suggestionArticles. Because name, company, jobTitle, avatar and userAttributes go through
     * saveBeaconUserString, shouldIdentifyCustomer ends up true. installId is blanked and then
     * regenerated, so each logout yields a new install ID. That relies on setInitialValues running
     * last.
     */
    override fun logout() {
        email = ""
        signature = ""
        name = ""
        company = ""
        jobTitle = ""
        avatar = ""
        userAttributes = HashMap()
        clearSessionAttributes()
        pushToken = ""
        pushTokenRegistered = false
        preFilledForm = emptyPreFilledForm()
        contactFormDraft = emptyPreFilledForm()
        isVisitor = true
        installId = ""
        hasPreviousConversations = false
        setInitialValues()
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so an
     * immediate getter call already sees the new value.
     */
    private fun saveBeaconUserString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
        customerDataChanged()
    }

    private fun customerDataChanged() {
        shouldIdentifyCustomer = true
    }

    override fun clearContactFormDraft() {
        contactFormDraft = emptyPreFilledForm()
    }

    override fun clearPrefilledForm() {
        preFilledForm = emptyPreFilledForm()
    }

    /**
     * Goes through the sessionAttributes setter, so the cleaner also runs on the empty map.
     */
    override fun clearSessionAttributes() {
        sessionAttributes = HashMap()
    }

    /**
     * Changing this file name would start every install with empty storage.
     */
    companion object {
        private const val PREFS_FILENAME = "com.melvinia.beacon.prefs"
    }
}
