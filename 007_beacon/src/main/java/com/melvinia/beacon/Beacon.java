/*
 * Holds the SDK's process-wide instance, created by Builder.build(), and exposes identifiers and
 * settings read from a BeaconDatastore backed by BeaconPreferences. Build must run before login,
 * loginSecureMode or logout, which throw SDKInitException when no instance exists or the store is
 * not marked enabled. Login stores a user id and signature, and logout resets both to empty
 * strings. The accessors throw SDKInitException rather than return an empty required value.
 */
package com.melvinia.beacon;

import android.content.Context;

import com.melvinia.beacon.internal.core.model.BeaconAuthType;
import com.jakewharton.threetenabp.AndroidThreeTen;

public class Beacon {
  /**
   * Null until Builder.build() runs, and each later build replaces it with a new instance.
   */
  private static Beacon INSTANCE;

  public static Beacon getInstance() {
    return INSTANCE;
  }

  public String beaconId() {
    if (datastore.getBeaconId().isEmpty()) {
      throw new SDKInitException("Beacon Id must be set");
    }
    return datastore.getBeaconId();
  }

  /**
   * An empty user id counts as logged out, which is the state logout() leaves behind.
   */
  public boolean isLoggedIn() {
    return !datastore.getUserId().isEmpty();
  }

  public String userId() {
    if (datastore.getUserId().isEmpty()) {
      throw new SDKInitException("user Id must be set, call Beacon.login()");
    }
    return datastore.getUserId();
  }

  public String installId() {
    if (datastore.getInstallId().isEmpty()) {
      throw new SDKInitException("Install Id is set in init and can not be empty");
    }
    return datastore.getInstallId();
  }

  /**
   * Only the secure auth type requires a signature. For other types the stored value is returned
   * even when empty, which is what login() stores.
   */
  public String signature() {
    if (datastore.getAuthType() == BeaconAuthType.secure) {
      if (datastore.getSignature().isEmpty()) {
        throw new SDKInitException("Signature must be set for Secure mode. Call Beacon.loginSecureMode()");
      }
    }
    return datastore.getSignature();
  }

  public BeaconAuthType authType() {
    return datastore.getAuthType();
  }

  public BeaconRepository getRepositoryInstance() {
    if (datastore.getBeaconId().isEmpty()) {
      throw new SDKInitException("beacon Id must be set");
    }
    return BeaconRepository.getInstance();
  }

  /**
   * Same as secure login with an empty signature, so signature() accepts it only when the auth
   * type is not secure.
   */
  public static void login(String userId) {
    loginSecureMode(userId, "");
  }

  public static void loginSecureMode(String userId, String signature) {
    Beacon instance = Beacon.getInstance();
    if (instance == null) {
      throw new SDKInitException("Beacon must be initialised, use Beacon.Builder()");
    }
    BeaconDatastore dataStore = instance.datastore();
    if (!dataStore.getBeaconEnabled()) {
      throw new SDKInitException("Beacon must be initialised, use Beacon.Builder()");
    }
    // An empty id is rejected because empty is the value logout() uses to mark the user as signed
    // out.
    if (userId == null || userId.isEmpty()) {
      throw new SDKInitException("Login called with null or empty userId. Call logout instead!");
    } else {
      dataStore.setUserId(userId);
      dataStore.setSignature(signature);
    }
  }

  public static void logout() {
    Beacon instance = Beacon.getInstance();
    if (instance == null) {
      throw new SDKInitException("Beacon must be initialised, use Beacon.Builder()");
    }
    BeaconDatastore dataStore = instance.datastore();
    if (!dataStore.getBeaconEnabled()) {
      throw new SDKInitException("Beacon must be initialised, use Beacon.Builder()");
    }
    if (dataStore.getBeaconEnabled()) {
      dataStore.setUserId("");
      dataStore.setSignature("");
    }
  }

  public Boolean logsEnabled() {
    return datastore.getLogsEnabled();
  }

  private BeaconDatastore datastore;

  public BeaconDatastore datastore() {
    return datastore;
  }

  /**
   * Both checks run before AndroidThreeTen.init and the datastore is created, so a builder without
   * a beacon id or context never reaches initDatastore.
   */
  public Beacon(Builder builder) {
    if (builder.beaconId.isEmpty()) {
      throw new SDKInitException("A Beacon ID is required to initialize the library");
    }
    if (builder.context == null) {
      throw new SDKInitException("A Context is required to initialize the library");
    }
    AndroidThreeTen.init(builder.context);
    initDatastore(builder);
  }

  private void initDatastore(Builder builder) {
    datastore = new BeaconPreferences(builder.context);
    datastore.setBeaconId(builder.beaconId);
    datastore.setLogsEnabled(builder.logsEnabled);
    // Login and logout check this flag before they change the user.
    datastore.setBeaconEnabled(true);
  }

  public static final class Builder {
    private Context context = null;
    private String beaconId = "";
    private boolean logsEnabled = false;

    public Builder withContext(Context context) {
      this.context = context;
      return this;
    }

    public Builder withBeaconId(String beaconId) {
      this.beaconId = beaconId;
      return this;
    }

    public Builder withLogsEnabled(boolean logsEnabled) {
      this.logsEnabled = logsEnabled;
      return this;
    }

    /**
     * Nothing is returned, so callers reach the result through Beacon.getInstance().
     */
    public void build() {
      INSTANCE = new Beacon(this);
    }
  }

}
