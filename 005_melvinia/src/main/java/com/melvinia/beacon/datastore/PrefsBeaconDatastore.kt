/*
 * Persists the Beacon SDK's state in one private SharedPreferences file: user profile fields,
 * flags, the raw server config, local config overrides and JSON-encoded maps, lists and forms
 * written through MoshiJsonConverter adapters. Construction first makes sure an install id exists,
 * then lets sdkUpgradeCallback act on this datastore when VersionUpgradeChecker reports an upgrade
 * from the stored SDK version, and then records the current version. Nothing is cached: every read
 * goes back to prefs, and derived values such as docsEnabled, chatEnabled or authType decode
 * rawConfig and configOverrides again and merge them with withOverrides on each access. Profile
 * setters go through putStringAndIdentify, which also raises shouldIdentifyCustomer.
 */
package com.melvinia.beacon.datastore

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.melvinia.beacon.BeaconDatastore
import com.melvinia.beacon.utils.getStringOrDefault
import com.melvinia.beacon.utils.getStringOrEmpty
import com.melvinia.beacon.utils.isValidEmail
import com.melvinia.beacon.internal.core.model.BeaconAuthType
import com.melvinia.beacon.internal.core.model.BeaconConfigApi
import com.melvinia.beacon.internal.core.model.ChatConfigApi
import com.melvinia.beacon.internal.core.model.ContactFormConfigApi
import com.melvinia.beacon.internal.core.model.SdkVersion
import com.melvinia.beacon.internal.core.model.invalidBeacon
import com.melvinia.beacon.internal.core.util.AndroidURLValidator
import com.melvinia.beacon.internal.domain.model.BeaconAgent
import com.melvinia.beacon.model.BeaconConfigOverrides
import com.melvinia.beacon.model.BeaconUser
import com.melvinia.beacon.model.EMPTY_PREFILLED_FORM
import com.melvinia.beacon.model.PreFilledForm
import com.melvinia.beacon.model.SuggestedArticle
import com.melvinia.beacon.model.emptyBeaconConfigOverrides
import java.util.UUID
import timber.log.Timber

/**
 * Stores the data required for interacting with Beacon.
 *
 * @param context The app context used to retrieve the Shared Preferences instance.
 */
internal class PrefsBeaconDatastore(
    context: Context,
    private val sessionAttributeMapCleaner: SessionAttributeFilter = SessionAttributeFilter(),
    private val userSpecialAttributesValidator: SpecialAttributesValidator =
        SpecialAttributesValidator(AndroidURLValidator()),
    private val sdkUpgradeCallback: DatastoreConsumer = DatastoreConfigDropper()
) : BeaconDatastore {

    /**
     * One shared converter; each property below builds its adapter again on every get and set
     * instead of keeping it.
     */
    private val converter = MoshiJsonConverter

    /**
     * This must stay declared above the init block, because Kotlin runs initializers in source
     * order and init reads and writes prefs.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREF_SETTINGS_KEY, Context.MODE_PRIVATE)

    /**
     * The install id is ensured before the upgrade check, so the callback already sees a datastore
     * with an id; any property with a backing field declared below this block would still be unset
     * when the callback runs.
     */
    init {
        ensureInstallId()
        checkSdkUpgrade()
    }

    /**
     * The current version is stored whether or not the callback ran, so the callback fires once
     * per upgrade and not on every construction. With the default DatastoreConfigDropper, the
     * upgrade replaces the stored config with invalidBeacon.
     */
    private fun checkSdkUpgrade() {
        val sdkVersion = SdkVersion("2.3.0")
        VersionUpgradeChecker.runIfUpgraded(
            loadSdkVersion(),
            sdkVersion
        ) {
            sdkUpgradeCallback.setDatastore(this)
        }

        storeSdkVersion(sdkVersion)
    }

    /**
     * When nothing is stored yet, for example on a first install or after clear(), this falls back
     * to SdkVersion.DEFAULT.
     */
    private fun loadSdkVersion() =
        SdkVersion(prefs.getStringOrDefault(SDK_VERSION_KEY, SdkVersion.DEFAULT.value))

    private fun storeSdkVersion(sdkVersion: SdkVersion) {
        prefs.edit().putString(SDK_VERSION_KEY, sdkVersion.value).apply()
    }

    /**
     * The setter reads the old id before writing the new one. A different id wipes the agents and
     * the config, since those came from the previous beacon; writing the same id again keeps them.
     */
    override var beaconId: String
        get() = prefs.getStringOrEmpty(BEACON_ID_KEY)
        set(value) {
            val previousBeaconId = beaconId
            prefs.edit().putString(BEACON_ID_KEY, value).apply()
            if (previousBeaconId != value) {
                clearAgentsAndConfig()
            }
        }

    /**
     * An empty value removes the key, and a valid address is stored and flags the customer for
     * identification. An invalid address is only logged, so the previously stored email stays in
     * place.
     */
    override var email: String
        get() = prefs.getStringOrEmpty(EMAIL_KEY)
        set(value) {
            if (value.isEmpty()) {
                prefs.edit().remove(EMAIL_KEY).apply()
                Timber.w("Email is empty so removing")
            } else if (value.isValidEmail()) {
                putStringAndIdentify(EMAIL_KEY, value)
            } else {
                Timber.w("Email: $value *not* saved as was invalid")
            }
        }

    /**
     * Assigning null goes through putString with a null value, which SharedPreferences treats as
     * removing the key; the identify flag is still raised.
     */
    override var name: String?
        get() = prefs.getString(NAME_KEY, null)
        set(value) = putStringAndIdentify(NAME_KEY, value)

    override var hasPreviousConversations: Boolean
        get() = prefs.getBoolean(HAS_PREVIOUS_CONVERSATIONS_KEY, false)
        set(value) = prefs.edit().putBoolean(HAS_PREVIOUS_CONVERSATIONS_KEY, value).apply()

    /**
     * These three fields are not part of BeaconDatastore; they are filled by addSpecialAttributes
     * and read back in beaconUser.
     */
    var company: String?
        get() = prefs.getString(COMPANY_KEY, null)
        set(value) = putStringAndIdentify(COMPANY_KEY, value)

    var jobTitle: String?
        get() = prefs.getString(JOB_TITLE_KEY, null)
        set(value) = putStringAndIdentify(JOB_TITLE_KEY, value)

    var avatar: String?
        get() = prefs.getString(AVATAR_KEY, null)
        set(value) = putStringAndIdentify(AVATAR_KEY, value)

    /**
     * It defaults to true, so a fresh store counts as a visitor until login sets it to false.
     */
    override var isVisitor: Boolean
        get() = prefs.getBoolean(IS_VISITOR_KEY, true)
        set(value) = prefs.edit().putBoolean(IS_VISITOR_KEY, value).apply()

    override var showPrefilledCustomFields: Boolean
        get() = prefs.getBoolean(SHOW_PREFILLED_CUSTOM_FIELDS_KEY, true)
        set(value) = prefs.edit().putBoolean(SHOW_PREFILLED_CUSTOM_FIELDS_KEY, value).apply()

    override var logsEnabled: Boolean
        get() = prefs.getBoolean(LOGS_ENABLED_KEY, false)
        set(value) = prefs.edit().putBoolean(LOGS_ENABLED_KEY, value).apply()

    /**
     * Each read decodes both the config JSON and the overrides JSON; a missing config falls back
     * to invalidBeacon.
     */
    override val docsEnabled get() = rawConfig.withOverrides(configOverrides).docsEnabled

    override val messagingEnabled get() = rawConfig.withOverrides(configOverrides).messagingEnabled

    /**
     * This comes from the overrides alone, not from the server config.
     */
    override val enablePreviousMessages: Boolean get() = configOverrides.enablePreviousMessages

    override val chatEnabled: Boolean
        get() = rawConfig.withOverrides(configOverrides).messaging.chatEnabled

    /**
     * A null override reads as true. The setter follows a read-copy-write pattern, so the other
     * override fields are kept.
     */
    override var overrideMessagingEnabled: Boolean
        get() = configOverrides.messagingEnabled
            ?: true
        set(value) = setBeaconConfigOverrides(
            configOverrides.copy(
                messagingEnabled = value
            )
        )

    override fun setOverrideChatEnabled(value: Boolean) {
        setBeaconConfigOverrides(configOverrides.copy(chatEnabled = value))
    }

    override fun setOverrideDocsEnabled(value: Boolean) {
        setBeaconConfigOverrides(configOverrides.copy(docsEnabled = value))
    }

    override var signature: String
        get() = prefs.getStringOrEmpty(SIGNATURE_KEY)
        set(value) = prefs.edit().putString(SIGNATURE_KEY, value).apply()

    override var installId: String
        get() = prefs.getStringOrEmpty(INSTALL_ID_KEY)
        set(value) = prefs.edit().putString(INSTALL_ID_KEY, value).apply()

    override val authType: BeaconAuthType
        get() = rawConfig.withOverrides(configOverrides).messaging.authType

    /**
     * putStringAndIdentify sets this to true, and no method in this class sets it back to false.
     */
    override var shouldIdentifyCustomer: Boolean
        get() = prefs.getBoolean(SHOULD_IDENTIFY_CUSTOMER, false)
        set(value) = prefs.edit().putBoolean(SHOULD_IDENTIFY_CUSTOMER, value).apply()

    /**
     * A blank stored string or a null decode both give an empty map. The map returned is a fresh
     * copy, so changing it stores nothing until it is assigned back.
     */
    override var userAttributes: MutableMap<String, String>
        get() {
            val convert = converter.createParameterizedAdapter(
                Map::class.java,
                String::class.java,
                String::class.java
            )

            // The unchecked cast relies on the adapter having been built for Map<String, String>.
            return prefs.getStringOrEmpty(USER_ATTRIBUTES)
                .takeIf { attrs -> attrs.isNotBlank() }
                ?.let { attrs ->
                    convert.fromJson(attrs) as Map<String, String>?
                }.orEmpty().toMutableMap()
        }
        set(value) {
            val convert = converter.createParameterizedAdapter(
                Map::class.java,
                String::class.java,
                String::class.java
            )

            val json = convert.toJson(value)
            // Storing user attributes flags the customer for identification, while session
            // attributes below do not.
            putStringAndIdentify(USER_ATTRIBUTES, json)
        }

    override var sessionAttributes: MutableMap<String, String>
        get() {
            val convert = converter.createParameterizedAdapter(
                Map::class.java,
                String::class.java,
                String::class.java
            )

            return prefs.getStringOrEmpty(SESSION_ATTRIBUTES)
                .takeIf { attrs -> attrs.isNotBlank() }
                ?.let { attrs ->
                    convert.fromJson(attrs) as Map<String, String>?
                }.orEmpty().toMutableMap()
        }
        set(value) {
            // Before encoding, the map is passed through SessionAttributeFilter, so what is read
            // back can differ from what was assigned.
            val filteredAttributes = sessionAttributeMapCleaner.filterSessionAttributes(value)

            val convert = converter.createParameterizedAdapter(
                Map::class.java,
                String::class.java,
                String::class.java
            )
            val json = convert.toJson(filteredAttributes)
            prefs.edit().putString(SESSION_ATTRIBUTES, json).apply()
        }

    override var preFilledForm: PreFilledForm
        get() {
            // A missing or blank entry, or a null decode, yields EMPTY_PREFILLED_FORM rather than
            // null.
            return prefs.getStringOrEmpty(PREFILLED_FORM)
                .takeIf { it.isNotBlank() }
                ?.let {
                    converter.getConverter(PreFilledForm::class.java).fromJson(it)
                } ?: EMPTY_PREFILLED_FORM
        }
        set(value) {
            // The local val shadows the converter field, but the right-hand side still refers to
            // the field; the local holds the encoded JSON string.
            val converter = converter.getConverter(PreFilledForm::class.java).toJson(value)
            prefs.edit().putString(PREFILLED_FORM, converter).apply()
        }

    /**
     * With nothing stored this returns emptyBeaconConfigOverrides(), so overrides never need a
     * null check.
     */
    val configOverrides: BeaconConfigOverrides
        get() = prefs.getStringOrEmpty(CONFIG_OVERRIDES).takeIf { it.isNotBlank() }?.let {
            converter
                .getConverter(BeaconConfigOverrides::class.java)
                .fromJson(it)
        } ?: emptyBeaconConfigOverrides()

    override fun setBeaconConfigOverrides(value: BeaconConfigOverrides) {
        val json = converter.getConverter(BeaconConfigOverrides::class.java).toJson(value)
        prefs.edit().putString(CONFIG_OVERRIDES, json).apply()
    }

    override val contactFormOptions: ContactFormConfigApi
        get() = rawConfig.withOverrides(configOverrides).messaging.contactForm

    override val chatConfig: ChatConfigApi
        get() = rawConfig.withOverrides(configOverrides).messaging.chat

    override var appId: String
        get() = prefs.getStringOrEmpty(APP_ID)
        set(value) = prefs.edit().putString(APP_ID, value).apply()

    /**
     * Unlike the other config-derived values, this one ignores the overrides.
     */
    override val companyName: String?
        get() = rawConfig.companyName

    override var pushToken: String
        get() = prefs.getStringOrEmpty(PUSH_TOKEN)
        set(value) = prefs.edit().putString(PUSH_TOKEN, value).apply()

    override var pushTokenRegistered: Boolean
        get() = prefs.getBoolean(PUSH_TOKEN_REGISTERED, false)
        set(value) = prefs.edit().putBoolean(PUSH_TOKEN_REGISTERED, value).apply()

    override var suggestionArticles: List<SuggestedArticle>
        get() {
            val convert = converter.createParameterizedAdapter(
                List::class.java,
                SuggestedArticle::class.java
            )

            // A blank entry or a null decode gives an empty list.
            return prefs.getStringOrEmpty(ARTICLE_SUGGESTION_WITH_LINK_SUPPORT_OVERRIDES)
                .takeIf { attrs -> attrs.isNotBlank() }
                ?.let { attrs ->
                    convert.fromJson(attrs) as List<SuggestedArticle>?
                }.orEmpty()
        }
        set(value) {
            val convert = converter.createParameterizedAdapter(
                List::class.java,
                SuggestedArticle::class.java
            )
            val json = convert.toJson(value)
            prefs.edit().putString(ARTICLE_SUGGESTION_WITH_LINK_SUPPORT_OVERRIDES, json).apply()
        }

    /**
     * It is stored under its own key, separate from preFilledForm, so clearing one leaves the
     * other as it is.
     */
    override var contactFormDraft: PreFilledForm
        get() {
            return prefs.getStringOrEmpty(SAVED_CONTACT_FORM_DRAFT)
                .takeIf { it.isNotBlank() }
                ?.let {
                    converter.getConverter(PreFilledForm::class.java).fromJson(it)
                } ?: EMPTY_PREFILLED_FORM
        }
        set(value) {
            val converter = converter.getConverter(PreFilledForm::class.java).toJson(value)
            prefs.edit().putString(SAVED_CONTACT_FORM_DRAFT, converter).apply()
        }

    override var agents: List<BeaconAgent>
        get() {
            val convert = converter.createParameterizedAdapter(
                List::class.java,
                BeaconAgent::class.java
            )

            // A blank entry or a null decode gives an empty list; clearAgentsAndConfig stores an
            // empty list here when the beacon id changes.
            return prefs.getStringOrEmpty(AGENTS)
                .takeIf { agents -> agents.isNotBlank() }
                ?.let { agents ->
                    convert.fromJson(agents) as List<BeaconAgent>?
                }.orEmpty()
        }
        set(value) {
            val convert = converter.createParameterizedAdapter(
                List::class.java,
                BeaconAgent::class.java
            )
            val json = convert.toJson(value)
            prefs.edit().putString(AGENTS, json).apply()
        }

    override fun userHasEmail(): Boolean = email.isNotEmpty()

    /**
     * Use this method to store the user profile information.
     *
     * @param email The customer's email address they will use to login using the sdk
     * @param name The customer's name
     */
    override fun login(email: String, name: String?) {
        // isVisitor is cleared first, so even when the email setter rejects an invalid address,
        // the user still stops counting as a visitor and any older email is kept.
        isVisitor = false
        this.name = name
        this.email = email
    }

    override fun addSpecialAttributes(company: String?, jobTitle: String?, avatar: String?) {
        // Each validated value is written through putStringAndIdentify, so this always flags the
        // customer for identification.
        val attributes =
            userSpecialAttributesValidator.validate(company, jobTitle, avatar)
        this.company = attributes.validCompany
        this.jobTitle = attributes.validJobTitle
        this.avatar = attributes.validAvatarURL
    }

    /**
     * The write is asynchronous (apply), and the flag is raised whether or not the value actually
     * changed.
     */
    private fun putStringAndIdentify(id: String, value: String?) {
        prefs.edit().putString(id, value).apply()
        markCustomerForIdentification()
    }

    private fun markCustomerForIdentification() {
        shouldIdentifyCustomer = true
    }

    /**
     * With no config stored, this yields invalidBeacon; the same value is written on purpose by
     * clearAgentsAndConfig and by the default upgrade callback.
     */
    val rawConfig: BeaconConfigApi
        get() = prefs
            .getStringOrEmpty(CONFIG)
            .takeIf { it.isNotBlank() }
            ?.let {
                converter.getConverter(BeaconConfigApi::class.java).fromJson(it)
            } ?: invalidBeacon

    @SuppressLint("ApplySharedPref")
    override fun setRawConfig(value: BeaconConfigApi) {
        val json = converter.getConverter(BeaconConfigApi::class.java).toJson(value)
        prefs.edit().putString(CONFIG, json).commit()
    }

    override val configWithOverrides: BeaconConfigApi
        get() = rawConfig.withOverrides(configOverrides)

    /**
     * The attributes map is decoded again each time this property is read.
     */
    override val beaconUser: BeaconUser
        get() = BeaconUser(
            email = email,
            name = name,
            company = company,
            jobTitle = jobTitle,
            avatar = avatar,
            attributes = userAttributes
        )

    /**
     * Called only when beaconId changes, so data fetched for the old beacon is not reused.
     */
    private fun clearAgentsAndConfig() {
        agents = emptyList()
        setRawConfig(invalidBeacon)
    }

    /**
     * Clear the stored data from Beacon
     */
    @SuppressLint("ApplySharedPref")
    override fun clear() {
        prefs.edit().clear().commit()
        ensureInstallId()
    }

    /**
     * Clear the customer's profile information and the user-related local data
     */
    override fun logout() {
        email = ""
        signature = ""
        name = null
        company = null
        jobTitle = null
        avatar = null
        userAttributes = mutableMapOf()
        clearSessionAttributes()
        pushToken = ""
        pushTokenRegistered = false
        preFilledForm = EMPTY_PREFILLED_FORM
        contactFormDraft = EMPTY_PREFILLED_FORM
        isVisitor = true
        // Blanking the id first makes ensureInstallId below generate a new UUID, so a logged-out
        // user gets a fresh install id.
        installId = ""
        hasPreviousConversations = false
        ensureInstallId()
    }

    override fun clearContactFormDraft() {
        contactFormDraft = EMPTY_PREFILLED_FORM
    }

    override fun clearPrefilledForm() {
        preFilledForm = EMPTY_PREFILLED_FORM
    }

    override fun clearSessionAttributes() {
        sessionAttributes = mutableMapOf()
    }

    /**
     * This only writes when the stored id is empty, so calling it again keeps an existing id.
     */
    fun ensureInstallId() {
        if (installId.isEmpty()) {
            installId = UUID.randomUUID().toString()
        }
    }

    /**
     * These strings are the persisted key names; renaming one leaves its existing stored value
     * behind under the old key.
     */
    companion object {

        private const val PREF_SETTINGS_KEY = "com.melvinia.beacon.prefs"

        private const val EMAIL_KEY = "com.melvinia.beacon.EMAIL"
        private const val NAME_KEY = "com.melvinia.beacon.NAME"
        private const val COMPANY_KEY = "com.melvinia.beacon.COMPANY"
        private const val JOB_TITLE_KEY = "com.melvinia.beacon.JOB_TITLE"
        private const val AVATAR_KEY = "com.melvinia.beacon.AVATAR"
        private const val IS_VISITOR_KEY = "com.melvinia.beacon.IS_VISITOR"
        private const val SHOW_PREFILLED_CUSTOM_FIELDS_KEY =
            "com.melvinia.beacon.SHOW_PREFILLED_CUSTOM_FIELDS"
        private const val LOGS_ENABLED_KEY = "com.melvinia.beacon.LOGS_ENABLED"
        private const val HAS_PREVIOUS_CONVERSATIONS_KEY =
            "com.melvinia.beacon.HAS_PREVIOUS_CONVERSATIONS"
        private const val SIGNATURE_KEY = "com.melvinia.beacon.SIGNATURE"
        private const val USER_ATTRIBUTES = "com.melvinia.beacon.USER_ATTRIBUTES"
        private const val SESSION_ATTRIBUTES = "com.melvinia.beacon.SESSION_ATTRIBUTES"
        private const val SHOULD_IDENTIFY_CUSTOMER =
            "com.melvinia.beacon.SHOULD_IDENTIFY_CUSTOMER"
        private const val PREFILLED_FORM = "com.melvinia.beacon.PREFILL_FORM"
        private const val CONFIG_OVERRIDES = "com.melvinia.beacon.CONFIG_OVERRIDES"
        private const val INSTALL_ID_KEY = "com.melvinia.beacon.INSTALL_ID"
        private const val APP_ID = "com.melvinia.beacon.APP_ID"
        private const val PUSH_TOKEN = "com.melvinia.beacon.PUSH_TOKEN"
        private const val PUSH_TOKEN_REGISTERED = "com.melvinia.beacon.PUSH_TOKEN_REGISTERED"
        private const val ARTICLE_SUGGESTION_WITH_LINK_SUPPORT_OVERRIDES =
            "com.melvinia.beacon.ARTICLE_SUGGESTION_WITH_LINK_SUPPORT_OVERRIDES"
        private const val SAVED_CONTACT_FORM_DRAFT =
            "com.melvinia.beacon.SAVED_CONTACT_FORM_DRAFT"
        private const val AGENTS = "com.melvinia.beacon.AGENTS"
        private const val CONFIG = "com.melvinia.beacon.CONFIG"
        private const val BEACON_ID_KEY = "com.melvinia.beacon.BEACON_ID"
        private const val SDK_VERSION_KEY = "com.melvinia.beacon.SDK_VERSION"
    }
}
