/*
 * Lets the user choose the active palette, with the full choice gated by a one-time in-app
 * purchase, and writes the choice back to the preferences that PaletteActivity reads. onCreate
 * shows a loading fragment and starts billing. Once purchases and product details are queried,
 * showPurchaseFragment swaps in the list. From then on, fragments drive the screen through
 * selectPalette, onUnlockClicked, refreshCustomPalettes and finishPaletteSelection, and registered
 * PaletteListener objects hear about selections and unlocks. UI steps that start from billing
 * callbacks are posted with runOnUiThread.
 */
package com.melbera.me.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.melbera.me.fragments.LoadingFragment;
import com.melbera.me.fragments.PaletteListFragment;
import com.melbera.me.fragments.PaletteListener;

import com.melbera.me.misc.RetryListener;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.melbera.me.MyPaletteApp;
import com.melbera.me.R;
import com.melbera.me.misc.Utils;
import com.melbera.me.model.exchange.ExchangePalette;
import com.google.firebase.auth.FirebaseAuth;

import com.melbera.me.model.PalettesIndex;

import com.melbera.me.model.exchange.PaletteExportException;
import com.melbera.me.model.exchange.PaletteExporter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lets the user pick the active palette. The chain runs connectBilling, then onPurchasesQueried,
 * then querySkuDetails, then the list fragment. Custom palettes load alongside it when
 * FirebaseAuth's getCurrentUser() is not null.
 */
public class PaletteSwitcherActivity extends AppCompatActivity implements RetryListener {
    static final String TAG = PaletteSwitcherActivity.class.getCanonicalName();
    /**
     * Resource name of the palette picked here, or null for none. It starts from the saved state
     * or the stored active palette. finishPaletteSelection compares it with the stored value and
     * then resets it.
     */
    protected String selectedPalette = null;
    protected SharedPreferences preferences = null;
    private BillingClient billingClient;
    /**
     * Set when product details load; launchBillingFlow sells this product.
     */
    private SkuDetails skuDetails;
    /**
     * True between a successful setup and a disconnect; when it is false, launchPurchaseFlow
     * connects again first.
     */
    private Boolean billingConnected = false;
    /**
     * Created in onCreate. Fragments add themselves through registerPaletteListener, and nothing
     * here removes them.
     */
    protected ArrayList<PaletteListener> paletteListeners;
    /**
     * Null until showPurchaseFragment runs. refreshShownList checks for null; the other callers
     * use it directly.
     */
    protected PaletteListFragment paletteFragment;

    /**
     * Unlike PaletteActivity.start, this has no null check and sets no flags.
     */
    public static void start(Activity activity) {
        Intent paletteSwitcherIntent =
                new Intent(activity, PaletteSwitcherActivity.class);

        ContextCompat.startActivity(
                activity,
                paletteSwitcherIntent,
                null);
    }

    /**
     * Given to the billing client in onCreate; receives the outcome of the purchase flow.
     */
    private final PurchasesUpdatedListener purchaseQueryListener = this::onPurchasesUpdated;
    /**
     * Receives the acknowledge answer for a new purchase.
     */
    AcknowledgePurchaseResponseListener purchaseUpdateListener = this::onPurchaseFinished;

    /**
     * After a lost connection, setup runs again and the flow starts only if setup answers 0; any
     * other answer does nothing here.
     */
    private void launchPurchaseFlow() {
        if (billingConnected) {
            launchBillingFlow();
        } else {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    billingConnected = false;
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == 0) {
                        billingConnected = true;
                        launchBillingFlow();
                    }
                }
            });
        }
    }

    /**
     * First link of the loading chain. A failed setup ends selection with the load error message,
     * which returns the user to PaletteActivity.
     */
    private void connectBilling() {
        billingClient.startConnection(new BillingClientStateListener() {
            private void showPaletteLoadError(){
                finishPaletteSelection(
                        getString(
                                R.string.error_failed_to_load_palettes));
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingConnected = false;
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    billingConnected = true;
                    queryPurchases();
                }
                else {
                    runOnUiThread(this::showPaletteLoadError);
                }
            }
        });
    }

    private void queryPurchases() {
        billingClient.queryPurchasesAsync(
                "inapp",
                this::onPurchasesQueried);
    }

    /**
     * Only the first purchase in the list is acknowledged. Any exception, such as from get(0), is
     * logged and the loading state is hidden.
     */
    private void unlockWithPurchases(List<Purchase> purchases) {
        try {
            Purchase purchase = purchases.get(0);
            AcknowledgePurchaseParams.Builder params =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken());

            billingClient.acknowledgePurchase(params.build(), purchaseUpdateListener);
        }
        catch (Exception exception)
        {
            ((MyPaletteApp) getApplication()).logEvent(
                    "purchase",
                    "unlock failed");
            ((MyPaletteApp) getApplication()).logException(
                    exception,
                    false);
            runOnUiThread(this::hideLoadingAfterUnlockFail);
        }
    }

    /**
     * A purchase counts only when its first product equals the app's product ID and it is already
     * acknowledged. Exceptions while checking are printed and count as no purchase.
     */
    private void onPurchasesQueried(BillingResult resultCode, List<Purchase> purchases) {
        boolean productPurchased = false;

        try {
            for (Purchase purchase : purchases) {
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
        }

        SharedPreferences.Editor editor = preferences.edit();

        // Example: no matching purchase, a selected palette, and billing reporting locked clears
        // the selection and both stored keys. With a match, only productPurchased is set. With no
        // selection, nothing changes.
        if (productPurchased) {
            editor.putBoolean("productPurchased", true);
        }
        else if (selectedPalette != null
                && !((MyPaletteApp) getApplication()).getBilling().isUnlocked()) {
            selectedPalette = null;
            editor.putBoolean("productPurchased", false);
            editor.putString("activePaletteResource", null);
        }

        // Written synchronously before querySkuDetails carries on the chain.
        editor.commit();
        querySkuDetails();
    }

    private void hideLoadingAfterUnlockFail() {
        paletteFragment.setLoading(false);
    }

    /**
     * Only the first entry is used, since only one product ID is queried. A null list ends
     * selection with the load error.
     */
    private void onSkuDetailsLoaded(List skuDetailsList) {

        if (skuDetailsList != null) {
            skuDetails = (SkuDetails) skuDetailsList.get(0);
            showPurchaseFragment(skuDetails);
        }
        else {
            finishPaletteSelection(
                    getString(
                            R.string.error_failed_to_load_palettes));
        }
    }

    private void onSkuLoadFailed() {
        finishPaletteSelection(
                getString(
                        R.string.error_failed_to_load_palettes));
    }

    /**
     * The result code is not checked; the list alone decides the next step.
     */
    private void onSkuDetailsResponse(BillingResult billingResult, List skuDetailsList) {
        try {
            runOnUiThread(() -> onSkuDetailsLoaded(skuDetailsList));

        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(this::onSkuLoadFailed);
        }
    }

    private void hideLoadingAfterPurchaseFail() {
        paletteFragment.setLoading(false);
    }

    /**
     * Success with a non-empty list goes on to acknowledge, and success with an empty list does
     * nothing. Any other code, including a user cancel, is logged and hides loading.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        if (billingResult.getResponseCode() == 0
                && purchases != null) {
            if (purchases.size() != 0) {
                unlockWithPurchases(purchases);
            }
        } else {
            // Handle error
            ((MyPaletteApp) getApplication()).logEvent(
                    "purchase",
                    "unlock failed");
            runOnUiThread(this::hideLoadingAfterPurchaseFail);
        }
    }

    /**
     * Stores the purchase, puts the list back into loading, and tells each registered listener
     * about the unlock; nothing here turns loading off again.
     */
    private void onUnlockSuccess() {
        ((MyPaletteApp) getApplication()).logEvent(
                "purchase",
                "completed");

        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean("productPurchased", true);
        editor.commit();

        paletteFragment.setLoading(true);

        for (int i = 0; i < paletteListeners.size(); ++i) {
            paletteListeners.get(i).onUnlocked();
        }
    }

    private void hideLoadingAfterPurchaseError() {
        paletteFragment.setLoading(false);
    }

    /**
     * Code 0 unlocks on the UI thread; any other code is logged and hides loading.
     */
    private void onPurchaseFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() == 0) {
            runOnUiThread(this::onUnlockSuccess);
        } else {
            ((MyPaletteApp) getApplication()).logEvent(
                    "purchase",
                    "error purchasing: " + billingResult);
            runOnUiThread(this::hideLoadingAfterPurchaseError);
        }
    }

    /**
     * Requires skuDetails to have been set by onSkuDetailsLoaded.
     */
    private void launchBillingFlow() {
        com.android.billingclient.api.BillingFlowParams flowParams =
                com.android.billingclient.api.BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();

        billingClient.launchBillingFlow(this, flowParams);
    }

    /**
     * Refreshes the shown list and hides its loading state. An answer that comes while no list is
     * shown leaves this out; the list shown later reads the palette index.
     */
    private void refreshShownList() {
        if (paletteFragment != null) {
            paletteFragment.refreshActivePalette(selectedPalette, false);
        }
    }

    /**
     * The data callback and the timeout each go on only if they are first to set handled.
     * Whichever wins, the other does nothing. A database error sets handled too, so the timeout
     * then does nothing.
     */
    private void loadCustomPalettes() {
        // Any exception while building the reference, such as when no user is signed in, shows the
        // load failure toast and refreshes the list.
        try {
            com.google.firebase.database.DatabaseReference palettesRef =
                    com.google.firebase.database.FirebaseDatabase.getInstance().getReference(
                            "users/" +
                                    FirebaseAuth.getInstance().getCurrentUser().getUid()
                                    + "/palettes");

            final AtomicBoolean handled = new AtomicBoolean(false);
            final Activity self = this;

            com.google.firebase.database.ValueEventListener callback =
                    new com.google.firebase.database.ValueEventListener() {
                        @Override
                        public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                            // The listener stays registered, so later database changes still
                            // arrive but are ignored after the first.
                            if (!handled.getAndSet(true)) {
                                PalettesIndex repository =
                                        ((MyPaletteApp) getApplication()).getRepository();
                                Iterable<com.google.firebase.database.DataSnapshot> paletteSnapshots
                                        = snapshot.getChildren();
                                ArrayList<ExchangePalette> palettes = new ArrayList<>();

                                for (com.google.firebase.database.DataSnapshot paletteSnapshot : paletteSnapshots) {
                                    // Each child is mapped to ExchangePalette; archived ones are
                                    // left out of the export.
                                    ExchangePalette exchangePalette =
                                            paletteSnapshot.getValue(ExchangePalette.class);

                                    if (!exchangePalette.isArchived()) {
                                        palettes.add(exchangePalette);
                                    }
                                }

                                try {
                                    PaletteExporter exporter =
                                            new PaletteExporter();

                                    // prepare gets the filtered list; export then builds what
                                    // updateCustomPalettes receives.
                                    exporter.prepare(self, palettes);

                                    // A false result skips the fallback below. An export
                                    // failure shows a toast but still refreshes.
                                    if (!repository.updateCustomPalettes(
                                            exporter.export(self)))
                                    {
                                        // Repository unchanged: only the loading state is hidden.
                                        refreshShownList();
                                        return;
                                    }
                                } catch (PaletteExportException e) {
                                    e.printStackTrace();
                                    Utils.showToast(
                                            self,
                                            getString(
                                                    R.string.custom_palettes_save_failed),
                                            Toast.LENGTH_LONG);
                                }

                                // Reached when the repository changed or the export threw.
                                refreshShownList();

                                // If the selected palette is no longer in the repository, for
                                // example a custom one now archived, the default palette is
                                // selected and listeners are told.
                                if (!repository.hasPalette(selectedPalette)) {
                                    String defaultPalette =
                                            repository.getDefaultPalette().getResource();

                                    selectPalette(defaultPalette);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(com.google.firebase.database.DatabaseError error) {
                            // An error answers too, so the timeout no longer reports the load.
                            handled.set(true);
                            Utils.showToast(
                                    self,
                                    getString(
                                            R.string.custom_palettes_load_failed),
                                    Toast.LENGTH_LONG);
                            refreshShownList();
                        }
                    };

            // Delivers the current data once, then every change until the listener is removed.
            palettesRef.addValueEventListener(callback);

            // Each load makes its own timer, whose thread is released by cancel after its single
            // run.
            Timer timer = new Timer();

            // Give up when no answer arrives in time
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The check runs on the UI thread, where the database
                                    // callbacks also arrive, so only one of them reports.
                                    if (!handled.getAndSet(true)) {
                                        // Once removed, a late database answer is no longer
                                        // delivered.
                                        palettesRef.removeEventListener(callback);
                                        Utils.showToast(
                                                self,
                                                getString(
                                                        R.string.offline_error),
                                                Toast.LENGTH_LONG);
                                        refreshShownList();
                                    }
                                }
                            });
                        }
                    },
                    15_000);
        }
        catch (Exception e) {
            Utils.showToast(
                    this,
                    getString(R.string.custom_palettes_load_failed),
                    Toast.LENGTH_LONG);
            refreshShownList();
        }
    }

    /**
     * Asks for the details of the single in-app product; the answer continues in
     * onSkuDetailsResponse.
     */
    private void querySkuDetails() {
        List<String> skuList = new ArrayList<>();

        skuList.add(((MyPaletteApp) getApplication()).getProductId());

        com.android.billingclient.api.SkuDetailsParams.Builder params =
                com.android.billingclient.api.SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType("inapp");

        billingClient.querySkuDetailsAsync(params.build(), this::onSkuDetailsResponse);
    }

    /**
     * Stores the selection only when it differs from the stored one, then returns to
     * PaletteActivity with a forced reload; otherwise it returns without a reload. Example: stored
     * "a" and selected "b" stores "b" and reloads; selected null with stored "a" clears the key
     * and reloads; both null does neither.
     */
    public void finishPaletteSelection(String message) {
        String activePaletteResource = preferences.getString(
                "activePaletteResource",
                null);

        if ((selectedPalette != null && !selectedPalette.equals(activePaletteResource))
                || (selectedPalette == null && activePaletteResource != null)) {
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString("activePaletteResource", selectedPalette);
            editor.commit();

            PaletteActivity.start(this, true);

            // Only a change with no given message gets the default text and the log event; a given
            // message, such as a load error, is shown as is.
            if (message == null) {
                message = getString(R.string.palette_updated_message);

                ((MyPaletteApp) getApplication()).logEvent(
                        "action",
                        "active palette changed");
            }
        }
        else {
            PaletteActivity.start(this, false);
        }

        // Reset so that a later onPurchasesQueried finds no selection to clear.
        selectedPalette = null;

        if (message != null) {
            Utils.showToast(this, message, Toast.LENGTH_LONG);
        }
    }

    public void registerPaletteListener(PaletteListener listener) {
        // Duplicates are not checked; a listener added twice is called twice.
        paletteListeners.add(listener);
    }

    /**
     * Builds the list fragment from the current selection and the loaded product details.
     */
    protected void showPurchaseFragment(SkuDetails skuDetails) {
        paletteFragment = PaletteListFragment.newInstance(selectedPalette,
                skuDetails);

        // commitAllowingStateLoss does not throw when it runs after state was saved; such a swap
        // can be lost on restore.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.palette_switcher_container,
                        paletteFragment,
                        PaletteListFragment.class.getSimpleName())
                .commitAllowingStateLoss();
    }

    /**
     * Listeners are called before the field changes, so during those calls selectedPalette still
     * holds the previous choice.
     */
    public void selectPalette(String paletteResource) {
        for (int i = 0; i < paletteListeners.size(); ++i) {
            paletteListeners.get(i).onPaletteSelected(paletteResource);
        }

        selectedPalette = paletteResource;
    }

    @Override
    public void onRetry() {
        // paletteFragment must already exist here, since it is used without a null check.
        paletteFragment.refreshActivePalette(selectedPalette, true);
        loadCustomPalettes();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchaseQueryListener)
                .enablePendingPurchases()
                .build();

        // Runs alongside billing. If the list is not shown when the data arrives, refreshShownList
        // skips it and the list built later reads the index.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            loadCustomPalettes();
        }

        paletteListeners = new ArrayList<>();
        setContentView(R.layout.palette_switcher_frame);

        // Shown until the billing chain replaces it with the list or ends selection.
        LoadingFragment loadingFragment = LoadingFragment.newInstance();

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.palette_switcher_container,
                        loadingFragment,
                        LoadingFragment.class.getSimpleName())
                .commit();

        preferences = getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
        // Saved state wins over preferences, so an unfinished selection survives recreation.
        selectedPalette = savedInstanceState == null
                ? preferences.getString("activePaletteResource", null)
                : savedInstanceState.getString("PALETTE_RESOURCE_STATE", null);

        // Started after preferences are set, since the chain reads and writes them.
        connectBilling();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key that onCreate reads back.
        outState.putString("PALETTE_RESOURCE_STATE", selectedPalette);
    }

    public void refreshCustomPalettes() {
        paletteFragment.refreshActivePalette(selectedPalette, true);
        loadCustomPalettes();

        ((MyPaletteApp) getApplication()).logEvent(
                "action",
                "custom palettes refresh");
    }

    public void onUnlockClicked() {
        ((MyPaletteApp) getApplication()).logEvent(
                "purchase",
                "unlock clicked");
        launchPurchaseFlow();
    }
}
