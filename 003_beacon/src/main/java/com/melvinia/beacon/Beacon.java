package com.melvinia.beacon;

import android.content.Context;

import com.melvinia.beacon.internal.core.model.BeaconAuthType;
import com.jakewharton.threetenabp.AndroidThreeTen;

public class Beacon {

  private static Beacon INSTANCE;
  private BeaconDatastore datastore;

  public static Beacon getInstance() {
    return INSTANCE;
  }

  /**
   * Beacon Id set in init. Will throw a {@link SDKInitException} exception if ID is empty.
   * @return beaconId
   */
  public String beaconId() {
    if (datastore.getBeaconId().isEmpty()) {
      throw new SDKInitException("Beacon Id must be set");
    } else {
      return datastore.getBeaconId();
    }
  }

  /**
   * Flag to indicate if the user is logged in. Checks if a user id has been set
   */
  public boolean isLoggedIn() {
    return !datastore.getUserId().isEmpty();
  }

  /**
   * Returns user Id. Will throw a {@link SDKInitException} exception if ID is empty.
   * @return userId
   */
  public String userId() {
    if (datastore.getUserId().isEmpty()) {
      throw new SDKInitException("user Id must be set, call Beacon.login()");
    } else {
      return datastore.getUserId();
    }
  }

  /**
   * Returns install id. Throws {@link SDKInitException} if empty.
   */
  public String installId() {
    if (datastore.getInstallId().isEmpty()) {
      throw new SDKInitException("Install Id is set in init and can not be empty");
    } else {
      return datastore.getInstallId();
    }
  }

  /**
   * Returns user signature.
   * @throws SDKInitException if authType is secure and signature is empty
   */
  public String signature() {
    // if authType == secure and sig is not initiated
    if (datastore.getAuthType() == BeaconAuthType.secure
        && datastore.getSignature().isEmpty()) {
      throw new SDKInitException("Signature must be set for Secure mode. Call Beacon.loginSecureMode()");
    } else {
      return datastore.getSignature();
    }
  }

  /**
   * Returns the Authentication Type.
   */
  public BeaconAuthType authType() {
    return datastore.getAuthType();
  }

  /**
   * Returns the BeaconRepository instance. Throws {@link SDKInitException} if the beacon Id is empty.
   */
  public BeaconRepository getRepositoryInstance() {
    // The repository is only handed out once a beacon id exists.
    if (datastore.getBeaconId().isEmpty()) {
      throw new SDKInitException("beacon Id must be set");
    } else {
      return BeaconRepository.getInstance();
    }
  }

  /**
   * Log in user to Beacon without a signature.
   */
  public void login(String userId) {
    // A plain login stores an empty signature. signature() then throws only when authType is
    // secure.
    loginSecureMode(userId, "");
  }

  /**
   * Log in user to Beacon with a signature.
   *
   * @param userId user's id
   * @param signature user's signature
   */
  public void loginSecureMode(String userId, String signature) {
    BeaconDatastore datastore = datastore();

    if (!datastore.getBeaconEnabled()) {
      throw new SDKInitException("Beacon must be initialised, use Beacon.Builder()");
    }

    // An empty userId is rejected because an empty id is what isLoggedIn reads as logged out.
    if (userId == null || userId.isEmpty()) {
      throw new SDKInitException("Login called with null or empty userId. Call logout instead!");
    } else {
      datastore.setUserId(userId);
      datastore.setSignature(signature);
    }
  }

  /**
   * Log user out. clear userId and signature
   */
  public void logout() {
    BeaconDatastore datastore = datastore();

    if (!datastore.getBeaconEnabled()) {
      throw new SDKInitException("Beacon must be initialised, use Beacon.Builder()");
    }

    if (datastore.getBeaconEnabled()) {
      // Clearing to "" rather than null keeps the isEmpty() checks in isLoggedIn, userId and
      // signature valid.
      datastore.setUserId("");
      datastore.setSignature("");
    }
  }

  public Boolean logsEnabled() {
    return datastore.getLogsEnabled();
  }

  /**
   * Provides access to the Beacon Datastore
   */
  public BeaconDatastore datastore() {
    return datastore;
  }

  public Beacon(Builder builder) {
    // The beacon id defaults to "", so a Builder without withBeaconId fails here.
    if (builder.beaconId.isEmpty()) {
      throw new SDKInitException("A Beacon ID is required to initialize the library");
    }
    if (builder.context == null) {
      throw new SDKInitException("A Context is required to initialize the library");
    }

    // This needs a non-null context, which is why the context check comes before it.
    AndroidThreeTen.init(builder.context);

    initDatastore(builder);
  }

  private void initDatastore(Builder builder) {
    datastore = new BeaconPreferences(builder.context);
    datastore.setBeaconId(builder.beaconId);
    datastore.setLogsEnabled(builder.logsEnabled);
    // This flag is set last, after the beacon id is stored. login and logout check it before
    // changing anything.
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

    public void build() {
      // Each build() replaces the shared instance, and getInstance() returns null until build()
      // has run at least once.
      INSTANCE = new Beacon(this);
    }
  }
}
