/*
 * Static facade over one shared BeaconDatastore. Nearly every public method reads or writes it
 * through getDatastore, which throws SDKInitException until setDatastore or Builder.build with a
 * context has installed one. Building checks the Beacon ID first, then configure stores that ID
 * together with the logging flag. isEnabled treats a non-empty stored ID as initialised, so
 * identify and beaconId throw while it is empty. Attribute helpers enforce size caps and return a
 * boolean telling whether the change was stored, and the feature queries pass the datastore's
 * values straight through.
 */
package com.melvinia.beacon;

import android.content.Context;

import androidx.annotation.Nullable;

import com.melvinia.beacon.internal.core.model.BeaconAuthType;
import com.melvinia.beacon.model.BeaconConfigOverrides;
import com.melvinia.beacon.model.PreFilledForm;
import com.melvinia.beacon.model.SuggestedArticle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class Beacon {
  public static final int ARTICLE_SUGGESTION_LIMIT = 5;
  /**
   * Shared by every static method that touches state; it stays null until setDatastore or
   * Builder.build with a context assigns it.
   */
  private static BeaconDatastore datastore;

  private Beacon(Builder builder) {
    // The Builder's ID field starts empty, so omitting withBeaconId makes build fail here before
    // anything is written to the datastore.
    boolean beaconIdEmpty = builder.beaconId.isEmpty();

    if (beaconIdEmpty) {
      throw new SDKInitException("A Beacon ID is required to initialize the library");
    }
    // configure calls getDatastore, so building without a context while no datastore exists throws
    // SDKInitException at this point.
    configure(builder);
  }

  protected static BeaconDatastore getDatastore() {
    if (datastore != null) {
      return datastore;
    } else {
      throw new SDKInitException(
          "Beacon not initialized. If you have disabled auto initialization via manifest meta data, ensure Beacon is manually init using Beacon.Builder().withContext(context)");
    }
  }

  public static String beaconId() {
    // isEnabled itself goes through getDatastore, so when no datastore exists the "not
    // initialized" exception is thrown instead of this one.
    if (!isEnabled()) {
      throw new SDKInitException("Beacon Id must be set");
    }
    return getDatastore().getBeaconId();
  }

  public static boolean isEnabled() {
    return !getDatastore().getBeaconId().isEmpty();
  }

  public static String email() {
    if (getDatastore().getEmail().isEmpty()) {
      throw new SDKInitException("user Id (email) must be set, call Beacon.login()");
    }

    return getDatastore().getEmail();
  }

  public static String signature() {
    return getDatastore().getSignature();
  }

  public static BeaconAuthType authType() {
    return getDatastore().getAuthType();
  }

  protected static void setDatastore(BeaconDatastore datastore) {
    Beacon.datastore = datastore;
  }

  public static void identify(@NotNull String email) {
    identify(email, null);
  }

  public static void identify(@NotNull String email, @Nullable String name) {
    if (!isEnabled()) {
      throw new SDKInitException("Beacon must be initialised, use Beacon.Builder()");
    } else if (email == null || email.isEmpty()) {
      throw new SDKInitException("Login called with null or empty email. Call logout instead!");
    } else {
      getDatastore().login(email, name);
    }
  }

  public static void identify(
      @NotNull String email,
      @Nullable String name,
      @Nullable String company,
      @Nullable String jobTitle,
      @Nullable String avatar) {
    if (!isEnabled()) {
      throw new SDKInitException("Beacon must be initialised, use Beacon.Builder()");
    } else if (email == null || email.isEmpty()) {
      throw new SDKInitException("identify() called with null or empty email. Call logout instead!");
    } else {
      // The user is logged in before company, job title and avatar are stored, and these optional
      // values are passed on even when null.
      getDatastore().login(email, name);
      getDatastore().addSpecialAttributes(company, jobTitle, avatar);
    }
  }

  /**
   * @deprecated Use {@link #identify(String)} instead.
   */
  @Deprecated
  public static void login(@NotNull String email) {
    identify(email, null);
  }

  /**
   * @deprecated Use {@link #identify(String, String)} instead.
   */
  @Deprecated
  public static void login(@NotNull String email, @Nullable String name) {
    identify(email, name);
  }

  public static void logout() {
    getDatastore().logout();
  }

  public static void clear() {
    getDatastore().clear();
  }

  public static void setFirebaseCloudMessagingToken(String token) {
    if (token == null || token.isEmpty()) {
      throw new SDKInitException("Firebase Token can't be null or empty");
    } else {
      // Only a changed token is stored and marked unregistered; resubmitting the current token
      // leaves its registered flag untouched.
      if (!token.equals(getDatastore().getPushToken())) {
        getDatastore().setPushTokenRegistered(false);
        getDatastore().setPushToken(token);
      }
    }
  }

  public static boolean setSessionAttributes(@NotNull Map<String, String> attributes) {
    // The cap counts entries: a map of 19 is stored and true is returned, while a map of 20 or
    // more is dropped entirely and false is returned.
    boolean added = attributes.size() < 20;
    if (added) {
      getDatastore().setSessionAttributes(attributes);
    }
    return added;
  }

  @NotNull
  public static Map<String, String> getSessionAttributes() {
    return getDatastore().getSessionAttributes();
  }

  public static boolean addAttributeWithKey(@NotNull String key, @NotNull String value) {
    Map<String, String> userAttributes = getDatastore().getUserAttributes();

    // The size is checked before the put. With 29 existing entries a new key is still accepted and
    // the map reaches 30, but at 30 even an update to an existing key is refused.
    boolean added = userAttributes.size() < 30;
    if (added) {
      userAttributes.put(key, value);
      // The modified map is handed back through the setter so the datastore receives the change.
      getDatastore().setUserAttributes(userAttributes);
    }
    return added;
  }

  public static boolean removeAttribute(@NotNull String key) {
    Map<String, String> userAttributes = getDatastore().getUserAttributes();
    // Nothing is written when the key is absent, and the false result tells the caller that no
    // attribute was removed.
    if (userAttributes.containsKey(key)) {
      userAttributes.remove(key);
      getDatastore().setUserAttributes(userAttributes);
      return true;
    }
    return false;
  }

  public static void clearAttributes() {
    // Writing a fresh empty map replaces all user attributes at once instead of removing keys one
    // by one.
    Map<String, String> emptyMap = new HashMap<>();
    getDatastore().setUserAttributes(emptyMap);
  }

  public static void addPreFilledForm(PreFilledForm preFilledForm) {
    getDatastore().setPreFilledForm(preFilledForm);
  }

  public static Boolean docsEnabled() {
    return getDatastore().getDocsEnabled();
  }

  public static Boolean chatEnabled() {
    return getDatastore().getChatEnabled();
  }

  public static Boolean messagingEnabled() {
    return getDatastore().getMessagingEnabled();
  }

  public static Boolean previousMessagesEnabled() {
    return getDatastore().getEnablePreviousMessages();
  }

  public static void setConfigOverrides(@NotNull BeaconConfigOverrides overrides) {
    getDatastore().setBeaconConfigOverrides(overrides);
  }

  public static void setOverrideDocsEnabled(boolean docsEnabled) {
    getDatastore().setOverrideDocsEnabled(docsEnabled);
  }

  public static void setOverrideChatEnabled(boolean chatEnabled) {
    getDatastore().setOverrideChatEnabled(chatEnabled);
  }

  public static void setOverrideMessagingEnabled(boolean messagingEnabled) {
    getDatastore().setOverrideMessagingEnabled(messagingEnabled);
  }

  public static void setOverrideSuggestedArticlesOrLinks(List<SuggestedArticle> suggestedArticles) {
    getDatastore().setSuggestionArticles(suggestedArticles);
  }

  public static void setOverrideSuggestedArticles(List<String> articles) {
    // Each plain ID is wrapped as a SuggestedArticleWithId in the given order. An empty list
    // stores no overrides, the same result as resetSuggestedArticlesOverrides.
    List<SuggestedArticle> suggestedArticles = new ArrayList<>(articles.size());
    for (String s : articles) {
      suggestedArticles.add(new SuggestedArticle.SuggestedArticleWithId(s));
    }
    getDatastore().setSuggestionArticles(suggestedArticles);
  }

  public static void resetSuggestedArticlesOverrides() {
    getDatastore().setSuggestionArticles(new ArrayList<>());
  }

  public static Boolean logsEnabled() {
    return getDatastore().getLogsEnabled();
  }

  public static boolean userHasEmail() {
    return !getDatastore().getEmail().isEmpty();
  }

  public static String version() {
    // Returned as a constant, so this works even before any datastore exists.
    return "2.3.0";
  }

  public static void contactFormReset() {
    getDatastore().clearContactFormDraft();
  }

  public static void prefilledFormReset() {
    getDatastore().clearPrefilledForm();
  }

  public static void showPrefilledCustomFields(boolean showDefaultedCustomAttributes) {
    getDatastore().setShowPrefilledCustomFields(showDefaultedCustomAttributes);
  }

  /**
   * Runs only after the constructor's ID check, so this path never passes an empty ID to the
   * datastore.
   */
  private void configure(Builder builder) {
    getDatastore().setBeaconId(builder.beaconId);
    getDatastore().setLogsEnabled(builder.logsEnabled);
  }

  public static final class Builder {
    private String beaconId = "";
    private boolean logsEnabled = false;
    private Context context;

    public Builder() {
    }

    /**
     * The ID of the Beacon to use.
     */
    public Builder withBeaconId(@NotNull String beaconId) {
      this.beaconId = beaconId;
      return this;
    }

    /**
     * Defaults to false. Enables logging.
     */
    public Builder withLogsEnabled(boolean enabled) {
      this.logsEnabled = enabled;
      return this;
    }

    /**
     * Manually initialise the Beacon SDK using the provided Application Context.
     * This is ONLY required if you have set BeaconInitProvider to disabled in your manifest file.
     */
    public Builder withContext(@NotNull Context context) {
      // Keeping the application context rather than the caller's avoids holding on to a
      // shorter-lived context such as an Activity.
      this.context = context.getApplicationContext();
      return this;
    }

    public Beacon build() {
      // An existing datastore is kept. Repeated build calls with a context reuse it and only
      // overwrite the ID and the logging flag.
      if(context != null && datastore == null) {
        setDatastore(BeaconInitProvider.Companion.initDataStore(context));
      }

      return new Beacon(this);
    }
  }
}
