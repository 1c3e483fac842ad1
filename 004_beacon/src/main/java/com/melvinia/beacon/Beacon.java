/*
 * Keeps the SDK's configuration and login state in one shared static BeaconDatastore and exposes
 * it through static accessors. init(context) must run first to create the BeaconPreferences store;
 * Builder.build() then writes the beacon ID and logs flag into it. loginSecureMode stores a user
 * ID and signature, and logout clears both. The beaconId, userId and installId accessors throw
 * SDKInitException when the stored value is empty. getRepositoryInstance hands out the shared
 * repository only after a beacon ID is stored.
 */
package com.melvinia.beacon;

import android.content.Context;

import com.melvinia.beacon.internal.core.model.BeaconAuthType;
import com.melvinia.beacon.internal.core.model.BeaconContactForm;

import org.jetbrains.annotations.NotNull;

public class Beacon {

  private static Beacon INSTANCE;
  /**
   * Null until init(context) runs, so every static accessor and the constructor need init to have
   * been called first.
   */
  private static BeaconDatastore datastore;

  private Beacon(Builder builder) {
    // The ID is checked before anything is written, so a rejected build leaves the previously
    // stored values unchanged.
    if (builder.beaconId.isEmpty()) {
      throw new SDKInitException("A Beacon ID is required to initialize the library");
    }
    initDatastoreValues(builder);
  }

  public static BeaconDatastore datastore() {
    return datastore;
  }

  public static String beaconId() {
    if (!isEnabled()) {
      throw new SDKInitException("Beacon Id must be set");
    }

    return datastore.getBeaconId();
  }

  public static boolean isEnabled() {
    // Read from the datastore rather than from INSTANCE, so this reports whatever beacon ID the
    // last successful build wrote.
    return !datastore.getBeaconId().isEmpty();
  }

  public static String userId() {
    if (datastore.getUserId().isEmpty()) {
      throw new SDKInitException("user Id must be set, call Beacon.login()");
    }

    return datastore.getUserId();
  }

  public static String installId() {
    if (datastore.getInstallId().isEmpty()) {
      throw new SDKInitException("Install Id is set in init and can not be empty");
    }

    return datastore.getInstallId();
  }

  public static String signature() {
    return datastore.getSignature();
  }

  public static Boolean docsEnabled() {
    return datastore.getDocsEnabled();
  }

  public static BeaconAuthType authType() {
    return datastore.getAuthType();
  }

  public static BeaconContactForm contactFormOptions() {
    return datastore.getContactFormOptions();
  }

  protected static void init(@NotNull Context context) {
    datastore = new BeaconPreferences(context);
  }

  public static void login(@NotNull String userId) {
    // A plain login stores an empty signature, which is the same value logout writes.
    loginSecureMode(userId, "");
  }

  public static void loginSecureMode(@NotNull String userId, String signature) {
    // The enabled check runs first, so an uninitialised SDK fails here even when the userId is
    // valid.
    if (!isEnabled()) {
      throw new SDKInitException("Beacon must be initialised, use Beacon.Builder()");
    }
    if (userId == null || userId.isEmpty()) {
      throw new SDKInitException("Login called with null or empty userId. Call logout instead!");
    }

    datastore.setUserId(userId);
    datastore.setSignature(signature);
  }

  public void logout() {
    // Resetting to empty strings is what makes isLoggedIn return false and userId() throw
    // afterwards.
    datastore.setUserId("");
    datastore.setSignature("");
  }

  public static Boolean logsEnabled() {
    return datastore.getLogsEnabled();
  }

  public static boolean isLoggedIn() {
    return !datastore.getUserId().isEmpty();
  }

  public BeaconRepository getRepositoryInstance() {
    if (!isEnabled()) {
      throw new SDKInitException("beacon Id must be set");
    }

    return BeaconRepository.getInstance();
  }

  public static final class Builder {
    private String beaconId = "";
    private boolean logsEnabled = false;

    public Builder withBeaconId(@NotNull String beaconId) {
      this.beaconId = beaconId;
      return this;
    }

    public Builder withLogsEnabled(boolean logsEnabled) {
      this.logsEnabled = logsEnabled;
      return this;
    }

    public Beacon build() {
      // Each build replaces INSTANCE and overwrites the stored beacon ID and logs flag.
      INSTANCE = new Beacon(this);
      return INSTANCE;
    }
  }

  private void initDatastoreValues(Builder builder){
    datastore.setBeaconId(builder.beaconId);
    datastore.setLogsEnabled(builder.logsEnabled);
  }
}
