/*
 * Main palette screen. It shows PaletteFragment, re-checks a remembered purchase, sends first-time
 * users with several palettes to PaletteSwitcherActivity, and counts launches to ask once for an
 * in-app review. It shares the app-named SharedPreferences with PaletteSwitcherActivity through
 * the keys productPurchased and activePaletteResource. checkPurchase runs asynchronously and only
 * sets clearPurchaseOnExit; onDestroy then wipes both keys when it is set. start reuses a running
 * instance, and onNewIntent either restarts the activity or just shows the fragment again,
 * depending on forceReload.
 */
package com.melbera.me.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.melbera.me.fragments.PaletteFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.melbera.me.MyPaletteApp;
import com.melbera.me.R;
import com.google.android.play.core.review.ReviewInfo;

import java.util.List;

public class PaletteActivity extends AppCompatActivity {
    /**
     * Opened in onCreate and null before it.
     */
    protected SharedPreferences preferences = null;
    /**
     * Set from the billing query callback and read in onDestroy. If the query has not answered by
     * then it is still false, and nothing is cleared.
     */
    protected boolean clearPurchaseOnExit = false;

    /**
     * Reuses the fragment found by its tag, so after recreation or onNewIntent the same instance
     * goes back into the container.
     */
    private void showPaletteFragment() {
        PaletteFragment paletteFragment = (PaletteFragment)
                getSupportFragmentManager().findFragmentByTag(PaletteFragment.class.getSimpleName());

        if (paletteFragment == null) {
            paletteFragment = PaletteFragment.newInstance();
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.palette_container, paletteFragment, PaletteFragment.class.getSimpleName())
                .commit();
    }

    /**
     * A null activity is ignored. With CLEAR_TOP plus SINGLE_TOP, a running PaletteActivity gets
     * the intent in onNewIntent instead of being created again.
     */
    public static void start(Activity activity, boolean forceReloadPalette) {
        if (activity == null) {
            return;
        }

        Intent paletteIntent = new Intent(activity, PaletteActivity.class);
        paletteIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        paletteIntent.putExtra("forceReload", forceReloadPalette);

        ContextCompat.startActivity(
                activity,
                paletteIntent,
                null);
    }

    /**
     * Only called when the preferences claim a purchase. The client is local to this call and is
     * used for a single purchase query.
     */
    private void checkPurchase() {
        final BillingClient billingClient =
                BillingClient.newBuilder(this)
                        .setListener(PaletteActivity::noOpPurchaseUpdate)
                        .enablePendingPurchases()
                        .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {

            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // 0 is the billing OK code. On any other result the flag stays false, so the
                // stored purchase is kept.
                if (billingResult.getResponseCode() == 0) {
                    billingClient.queryPurchasesAsync("inapp",
                            (resultCode, purchases) -> {
                                boolean productPurchased = false;

                                try {
                                    for (Purchase purchase : purchases) {
                                        // Only the first product of each purchase is compared with
                                        // getProductId, and isAcknowledged() must also be true.
                                        if (purchase.getSkus().get(0)
                                                .equals(((MyPaletteApp) getApplication()).getProductId())
                                                && purchase.isAcknowledged()) {
                                            productPurchased = true;
                                            break;
                                        }
                                    }
                                }
                                catch(Exception e)
                                {
                                    e.printStackTrace();
                                    ((MyPaletteApp) getApplication()).logException(e, false);
                                }

                                // Also true when the loop threw or the list was empty, since
                                // productPurchased is then still false.
                                clearPurchaseOnExit = !productPurchased;
                            });
                }
            }
        });
    }

    /**
     * The builder needs a listener; purchase updates are ignored on this screen.
     */
    private static void noOpPurchaseUpdate(BillingResult billingResult, List purchases)
    {
        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.palette_frame);
        preferences = getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);

        showPaletteFragment();

        if (preferences.getBoolean("productPurchased", false)) {
            checkPurchase();
        }

        String activePaletteResource = preferences.getString("activePaletteResource", null);
        MyPaletteApp app = ((MyPaletteApp) getApplication());

        // Only on a fresh start, not a recreation, with no palette chosen and more than one
        // palette to choose from.
        if (savedInstanceState == null && activePaletteResource == null
                && app.getRepository().getPalettes().size() > 1) {
            PaletteSwitcherActivity.start(this);
        }
        else {
            // Launches are counted only when the switcher is not opened. Example: counts 0 to 6
            // each add one, so on the eighth counted launch the count reads 7, the review flow is
            // requested, and the shown flag stops further counting.
            boolean dialogShown =
                    preferences.getBoolean("APP_RATE_DIALOG_WAS_SHOWN", false);
            int launchCount = preferences.getInt(
                    "PALETTE_ACTIVITY_LAUNCH_COUNT_BEFORE_RATE",
                    0);
            SharedPreferences.Editor editor;

            if (!dialogShown) {
                if (launchCount == 7) {
                    final com.google.android.play.core.review.ReviewManager manager =
                            com.google.android.play.core.review.ReviewManagerFactory.create(this);

                    manager
                            .requestReviewFlow()
                            .addOnCompleteListener(result -> {
                                if (result.isSuccessful()) {
                                    ReviewInfo reviewInfo = result.getResult();
                                    manager.launchReviewFlow(this, reviewInfo);
                                } else {
                                    String message = "App rate dialog error: "
                                            + result.getException();
                                    ((MyPaletteApp) getApplication()).logMessage(
                                            message,
                                            false);
                                }
                            });

                    // The flag is stored as soon as the flow is requested, before it completes and
                    // even if it fails, so the prompt is tried only once.
                    editor = preferences.edit().putBoolean("APP_RATE_DIALOG_WAS_SHOWN",
                            true);
                }
                else {
                    editor = preferences.edit().putInt(
                            "PALETTE_ACTIVITY_LAUNCH_COUNT_BEFORE_RATE",
                            launchCount + 1);
                }

                editor.apply();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // commit writes synchronously while the activity is going away.
        if (clearPurchaseOnExit) {
            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean("productPurchased", false);
            // A null string value removes the key, so the next onCreate finds no active palette.
            editor.putString("activePaletteResource", null);
            editor.commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A missing extra counts as true, so an intent without it forces a reload. Finishing and
        // starting the same intent rebuilds the screen from scratch.
        if (intent.getBooleanExtra("forceReload", true)) {
            finish();
            startActivity(intent);
        }
        else {
            showPaletteFragment();
        }
    }
}
