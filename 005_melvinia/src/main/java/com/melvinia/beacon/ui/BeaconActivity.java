/*
 * Provides the public entry activity that routes into the internal UI. Static open and
 * openInSecureMode helpers build an explicit intent to this activity that carries an optional
 * signature, a target screen and string arguments. onCreate checks that the SDK is enabled and
 * that any signature is non-empty, then reads the screen and arguments, defaulting them to DEFAULT
 * and an empty list. It then starts the home screen, the home screen with a search query, or the
 * custom navigation screen, and finishes itself right away.
 */
package com.melvinia.beacon.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.appcompat.app.AppCompatActivity;

import com.melvinia.beacon.Beacon;
import com.melvinia.beacon.SDKInitException;
import com.melvinia.beacon.internal.core.model.BeaconScreenSelector;
import com.melvinia.beacon.internal.presentation.ui.home.HomeActivity;
import com.melvinia.beacon.internal.presentation.ui.navigate.CustomNavigateActivity;
import com.melvinia.beacon.model.BeaconScreens;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class BeaconActivity extends AppCompatActivity {

    /**
     * Intent extra keys written by the launch helpers and read back in onCreate; for the
     * signature, the presence of the extra decides the checks and the signature that is passed on.
     */
    public static String KEY_SIGNATURE = "com.melvinia.beacon.ui.HS_BEACON_SIGNATURE";
    public static String BEACON_SCREEN_KEY = "com.melvinia.beacon.uiBeaconScreenKey";
    public static String BEACON_SCREEN_ARGS_KEY = "com.melvinia.beacon.uiBeaconScreenArgsKey";
    public static String BEACON_SUGGEST_ARTICLES_KEY =
            "com.melvinia.beacon.uiBEACON_SUGGEST_ARTICLES_KEY";

    /**
     * No extras are set, so onCreate routes to HomeActivity with the DEFAULT screen and an empty
     * signature.
     */
    public static void open(@NotNull Context context) {
        context.startActivity(createOpenBeaconIntent(context));
    }

    /**
     * The screen goes in as a Serializable extra and is cast back on read; if withArgs is null,
     * onCreate substitutes an empty list.
     */
    public static void open(@NotNull Context context, BeaconScreens beaconScreen, ArrayList<String> withArgs) {
        Intent intent = createOpenBeaconIntent(context);
        intent.putExtra(BEACON_SCREEN_KEY, beaconScreen);
        intent.putStringArrayListExtra(BEACON_SCREEN_ARGS_KEY, withArgs);
        context.startActivity(intent);
    }

    /**
     * Sets only the signature; passing an empty string makes onCreate throw SDKInitException.
     */
    public static void openInSecureMode(@NotNull Context context, @NotNull String signature) {
        Intent intent = createOpenBeaconIntent(context);
        intent.putExtra(KEY_SIGNATURE, signature);
        context.startActivity(intent);
    }

    public static void openInSecureMode(@NotNull Context context,
                                        @NotNull String signature,
                                        BeaconScreens beaconScreen,
                                        ArrayList<String> withUseCase) {
        context.startActivity(createOpenInSecureModeIntent(context, signature, beaconScreen, withUseCase));
    }

    /**
     * Returns the intent without starting it; for SEARCH_SCREEN, withUseCase must hold the query
     * at index 0.
     */
    static Intent createOpenInSecureModeIntent(@NotNull Context context,
                                               @NotNull String signature,
                                               BeaconScreens beaconScreen,
                                               ArrayList<String> withUseCase) {
        Intent intent = createOpenBeaconIntent(context);
        intent.putExtra(KEY_SIGNATURE, signature);
        intent.putExtra(BEACON_SCREEN_KEY, beaconScreen);
        intent.putStringArrayListExtra(BEACON_SCREEN_ARGS_KEY, withUseCase);
        return intent;
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this activity from a non-Activity context, such as
     * the application context, which Android otherwise rejects.
     */
    @VisibleForTesting
    static Intent createOpenBeaconIntent(@NotNull Context context) {
        Intent intent = new Intent(context, BeaconActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The enabled check runs before any extra is read, and the signature check runs before
        // forwarding, so no internal screen starts from an invalid launch.
        verifyBeaconEnabledOrThrow();
        verifySignatureOrThrow();
        forwardToInternalActivity();
        // Finishing straight after forwarding makes this activity a pure router that never stays
        // on the back stack.
        finish();
    }

    private void forwardToInternalActivity() {
        BeaconScreenSelector selector = getBeaconScreenSelectorFromIntent();
        // Without the extra, an empty string is passed on instead of null.
        String signature = hasSignatureExtra() ? getIntent().getStringExtra(KEY_SIGNATURE) : "";

        if (selector.getScreen() == BeaconScreens.DEFAULT) {
            HomeActivity.Launcher.startWithSignature(this, signature);
        } else if (selector.getScreen() == BeaconScreens.SEARCH_SCREEN) {
            // With an empty argument list, get(0) throws IndexOutOfBoundsException; for example,
            // args ["billing"] start HomeActivity with the query "billing".
            String query = selector.getArgs().get(0);
            HomeActivity.Launcher.startWithSearch(this, signature, query);
        } else {
            // Every screen other than DEFAULT and SEARCH_SCREEN goes here with the whole selector.
            CustomNavigateActivity.Companion.start(this, signature, selector);
        }
    }

    private void verifyBeaconEnabledOrThrow() {
        if (!Beacon.isEnabled()) {
            throw new SDKInitException("Beacon must be initialised, use Beacon.Builder()");
        }
    }

    private void verifySignatureOrThrow() {
        // An absent extra passes, while a present but empty signature throws.
        if (hasSignatureExtra() && getIntent().getStringExtra(KEY_SIGNATURE).isEmpty()) {
            throw new SDKInitException("You are trying to open a Beacon is Secure Mode without providing a signature");
        }
    }

    private BeaconScreenSelector getBeaconScreenSelectorFromIntent() {
        BeaconScreens beaconScreen = (BeaconScreens) getIntent().getSerializableExtra(BEACON_SCREEN_KEY);
        ArrayList<String> beaconScreenArgs = getIntent().getStringArrayListExtra(BEACON_SCREEN_ARGS_KEY);
        BeaconScreenSelector selector;

        // These null defaults make the plain open(context) path valid: DEFAULT with an empty
        // argument list.
        beaconScreen = (beaconScreen == null) ? BeaconScreens.DEFAULT : beaconScreen;
        beaconScreenArgs = (beaconScreenArgs == null) ? new ArrayList<String>() : beaconScreenArgs;
        selector = new BeaconScreenSelector(beaconScreen, beaconScreenArgs);
        return selector;
    }

    private boolean hasSignatureExtra() {
        return getIntent().hasExtra(KEY_SIGNATURE);
    }

}
