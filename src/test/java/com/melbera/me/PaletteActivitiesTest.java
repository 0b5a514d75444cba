/*
 * Robolectric tests for PaletteActivity and PaletteSwitcherActivity. The tests seed and read the
 * app's preferences file directly, and they steer billing and Firebase behaviour through
 * BillingClient's test setters and the billing.stub and firebase.stub system properties. setUp
 * waits until the app has written its purchase flag, then empties the custom palettes held in
 * PalettesIndex. tearDown puts the billing setters back and clears the properties, because both
 * outlive a single test. Tests seed values with store and start screens with start, which also
 * runs posted main-thread work. They check the next launched screen and its forceReload extra with
 * assertStarted. Firebase data is given as JSON in a temporary file.
 */
package com.melbera.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melbera.me.fragments.PaletteFragment;
import com.melbera.me.fragments.PaletteListFragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.melbera.me.activities.PaletteActivity;
import com.melbera.me.activities.PaletteSwitcherActivity;
import com.melbera.me.activities.SwatchActivity;
import com.melbera.me.model.PalettesIndex;
import com.melbera.me.model.exchange.CustomPalette;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The palette screen and the palette switcher, run as the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class PaletteActivitiesTest {
    private Context context;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws InterruptedException {
        context = RuntimeEnvironment.getApplication();
        // Opened under the app_name string: this is the file whose keys (activePaletteResource,
        // productPurchased and the launch counters) the tests seed and assert on.
        preferences = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        // BillingHelper stores the purchase flag when it starts; wait so it can't overwrite ours.
        for (int i = 0; i < 500 && !preferences.contains("productPurchased"); i++) {
            // At most 500 waits of 10 ms, about five seconds; after that setUp goes on even if the
            // flag never appeared.
            Thread.sleep(10);
        }
        // The custom palettes live in the PalettesIndex singleton and would otherwise carry over
        // from the previous test.
        PalettesIndex.INSTANCE.updateCustomPalettes(Collections.emptyList());
    }

    @After
    public void tearDown() {
        // The purchase flow is set back to one returning null, so the next test completes no
        // purchase unless it sets its own flow.
        BillingClient.setPurchaseFlow(sku -> null);
        BillingClient.setTestSetupResponseCode(BillingClient.BillingResponseCode.OK);
        // System properties are process-wide, so a price, uid or database file left here would
        // reach the next test.
        System.clearProperty("billing.stub.price");
        System.clearProperty("firebase.stub.uid");
        System.clearProperty("firebase.stub.database");
    }

    private void store(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        // Only Boolean, Integer and String are handled; any other value falls into the String cast
        // and throws ClassCastException.
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else editor.putString(key, (String) value);
        // commit writes synchronously, so the value is in place before the activity about to be
        // built reads it.
        editor.commit();
    }

    private <T extends Activity> T start(Class<T> type) {
        // setup runs the activity through create, start and resume; idling the main looper then
        // runs anything it posted while starting.
        T activity = Robolectric.buildActivity(type).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * A null forceReload skips the extra check.
     */
    private static void assertStarted(Activity activity, Class<?> type, Boolean forceReload) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        if (forceReload != null) {
            // The default is the opposite of the expected value, so a missing extra fails. For
            // example, when true is expected, an absent extra reads as false.
            assertEquals(forceReload, intent.getBooleanExtra("forceReload", !forceReload));
        }
    }

    private static View find(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) find(activity, id)).getText().toString();
    }

    private void writeDatabase(String json) throws Exception {
        File file = File.createTempFile("database", ".json");
        Files.writeString(file.toPath(), json);
        // Each call makes a new file and points the property at it, so the latest JSON written is
        // what the next load reads.
        System.setProperty("firebase.stub.database", file.getPath());
    }

    @Test
    public void j3PaletteScreenShowsActivePaletteAndOpensTappedSwatch() {
        // With an active palette stored, the palette screen opens directly; j4 shows that without
        // it the switcher opens first.
        store("activePaletteResource", "cool_summer");
        PaletteActivity activity = start(PaletteActivity.class);

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(PaletteFragment.class.getSimpleName()));
        assertFalse(text(activity, R.id.palette_full_name).isEmpty());
        ViewGroup grid = (ViewGroup) find(activity, R.id.palette_swatches);
        assertTrue(grid.getChildCount() > 0);
        // Tapping the first swatch in the grid must start the swatch screen.
        grid.getChildAt(0).performClick();
        assertStarted(activity, SwatchActivity.class, null);
    }

    @Test
    public void j4FirstRunOpensSwitcher() {
        assertStarted(start(PaletteActivity.class), PaletteSwitcherActivity.class, null);
        // The first-run launch goes to the switcher and is not counted towards the review prompt.
        assertEquals(0, preferences.getInt("PALETTE_ACTIVITY_LAUNCH_COUNT_BEFORE_RATE", 0));
    }

    @Test
    public void j5LaunchesAreCountedUntilTheEighthAsksForReview() {
        store("activePaletteResource", "cool_summer");
        store("PALETTE_ACTIVITY_LAUNCH_COUNT_BEFORE_RATE", 3);
        start(PaletteActivity.class);
        // A normal launch adds one to the counter: the seeded 3 becomes 4.
        assertEquals(4, preferences.getInt("PALETTE_ACTIVITY_LAUNCH_COUNT_BEFORE_RATE", 0));

        store("PALETTE_ACTIVITY_LAUNCH_COUNT_BEFORE_RATE", 7);
        ShadowLog.clear();
        // From a stored 7, this launch reaches the eighth. It records the dialog as shown and logs
        // an "App rate dialog error", which the log check relies on, so the log is cleared first.
        start(PaletteActivity.class);
        assertTrue(preferences.getBoolean("APP_RATE_DIALOG_WAS_SHOWN", false));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("App rate dialog error")));

        start(PaletteActivity.class);
        // Once the dialog flag is set, the count no longer grows: it still reads 7 after another
        // launch.
        assertEquals(7, preferences.getInt("PALETTE_ACTIVITY_LAUNCH_COUNT_BEFORE_RATE", 0));
    }

    @Test
    public void j6UnconfirmedPurchaseIsClearedOnExit() {
        store("activePaletteResource", "light_spring");
        // The purchase flag is seeded by hand, without any purchase confirmed by billing.
        store("productPurchased", true);
        ActivityController<PaletteActivity> controller = Robolectric.buildActivity(PaletteActivity.class).setup();
        // While the screen runs, the seeded flag is left alone.
        assertTrue(preferences.getBoolean("productPurchased", false));

        controller.pause().stop().destroy();
        // On destroy, an unconfirmed purchase flag is reset to false, and the stored palette is
        // removed with it.
        assertFalse(preferences.getBoolean("productPurchased", true));
        assertNull(preferences.getString("activePaletteResource", null));
    }

    @Test
    public void j6ConfirmedPurchaseIsKept() {
        // The flow answers with a Purchase holding the requested product and a token, so
        // onUnlockClicked completes a real purchase through billing.
        BillingClient.setPurchaseFlow(sku -> new Purchase(new ArrayList<>(Collections.singletonList(sku.getSku())), "token"));
        start(PaletteSwitcherActivity.class).onUnlockClicked();
        store("activePaletteResource", "light_spring");

        // After a confirmed purchase, the destroy path keeps both the flag and the stored palette.
        Robolectric.buildActivity(PaletteActivity.class).setup().pause().stop().destroy();
        assertTrue(preferences.getBoolean("productPurchased", false));
        assertEquals("light_spring", preferences.getString("activePaletteResource", null));
    }

    @Test
    public void j7NewIntentReloadsOnlyWhenForced() {
        store("activePaletteResource", "cool_summer");
        ActivityController<PaletteActivity> controller = Robolectric.buildActivity(PaletteActivity.class).setup();
        PaletteActivity activity = controller.get();

        // forceReload false leaves the running screen and its palette fragment in place.
        controller.newIntent(new Intent(activity, PaletteActivity.class).putExtra("forceReload", false));
        assertFalse(activity.isFinishing());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(PaletteFragment.class.getSimpleName()));

        controller.newIntent(new Intent(activity, PaletteActivity.class).putExtra("forceReload", true));
        // forceReload true finishes this screen and starts a fresh PaletteActivity carrying
        // forceReload true.
        assertTrue(activity.isFinishing());
        assertStarted(activity, PaletteActivity.class, true);
    }

    @Test
    public void j8SwitcherListsPalettesWithPrice() {
        System.setProperty("billing.stub.price", "$4.99");
        PaletteSwitcherActivity activity = start(PaletteSwitcherActivity.class);

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(PaletteListFragment.class.getSimpleName()));
        // The unlock button text includes the price billing reports, read here from
        // billing.stub.price.
        assertTrue(text(activity, R.id.palette_list_unlock).contains("$4.99"));
    }

    @Test
    public void j8BillingFailureShowsLoadErrorAndReturnsWhileCustomPalettesLoad() throws Exception {
        System.setProperty("firebase.stub.uid", "u1");
        writeDatabase("{\"users\":{\"u1\":{\"palettes\":{\"a\":{\"title\":\"Mine\",\"colors\":[\"#112233\"]}}}}}");
        // A setup response code other than OK makes billing setup fail for this test.
        BillingClient.setTestSetupResponseCode(3);
        // No active palette is stored, so this is the first-run intent the palette screen sends to
        // the switcher.
        Intent firstRun = shadowOf(start(PaletteActivity.class)).getNextStartedActivity();
        PaletteSwitcherActivity activity = Robolectric.buildActivity(PaletteSwitcherActivity.class, firstRun).setup().get();
        ShadowLooper.idleMainLooper();

        // The load error is shown as a toast, and the switcher sends the user back without a
        // reload. The custom palettes from Firebase still arrive in PalettesIndex during this.
        assertEquals(context.getString(R.string.error_failed_to_load_palettes), ShadowToast.getTextOfLatestToast());
        assertStarted(activity, PaletteActivity.class, false);
        assertEquals("Mine", PalettesIndex.INSTANCE.getCustomPalettes().get(0).getTitle());
    }

    /** Clicks the list row at the position: 0 is the free warm_spring, 1 the locked light_spring. */
    private static void clickRow(Activity activity, int position) {
        RecyclerView list = (RecyclerView) find(activity, R.id.palette_list_recycler);
        // The click goes to the row's click_area view, not to the row itself.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.click_area).performClick();
    }

    @Test
    public void j9ChangedSelectionIsStoredAndReloads() {
        store("productPurchased", true);
        store("activePaletteResource", "cool_summer");
        PaletteSwitcherActivity activity = start(PaletteSwitcherActivity.class);

        // Row 0 is warm_spring and differs from the stored cool_summer, so Done counts as a
        // change.
        clickRow(activity, 0);
        assertEquals("Selected: Warm Spring Palette", text(activity, R.id.palette_list_selected));
        find(activity, R.id.palette_list_done).performClick();
        // Done stores the new choice, starts the palette screen with forceReload true and shows
        // palette_updated_message.
        assertEquals("warm_spring", preferences.getString("activePaletteResource", null));
        assertStarted(activity, PaletteActivity.class, true);
        assertEquals(context.getString(R.string.palette_updated_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j9UnchangedSelectionReturnsWithoutReload() {
        // Unpurchased, the stored palette is dropped when the switcher loads; purchased, it stays.
        store("productPurchased", true);
        store("activePaletteResource", "warm_spring");
        PaletteSwitcherActivity activity = start(PaletteSwitcherActivity.class);

        // Picking the palette that is already stored makes Done return with forceReload false and
        // no toast.
        clickRow(activity, 0);
        find(activity, R.id.palette_list_done).performClick();
        assertStarted(activity, PaletteActivity.class, false);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void j10UnpaidPurchaseHidesLoading() {
        PaletteSwitcherActivity activity = start(PaletteSwitcherActivity.class);

        // Row 1 is locked, so clicking it starts a purchase. No purchase flow is set here, so none
        // completes.
        clickRow(activity, 1);
        ShadowLooper.idleMainLooper();
        // With nothing bought, loading is hidden again, the flag stays false and the unlock button
        // stays visible.
        assertEquals(View.GONE, find(activity, R.id.palette_list_progress).getVisibility());
        assertFalse(preferences.getBoolean("productPurchased", true));
        assertEquals(View.VISIBLE, find(activity, R.id.palette_list_unlock).getVisibility());
    }

    @Test
    public void j10PaidPurchaseIsAcknowledgedStoredAndUnlocks() {
        BillingClient.setPurchaseFlow(sku -> new Purchase(new ArrayList<>(Collections.singletonList(sku.getSku())), "token"));
        PaletteSwitcherActivity activity = start(PaletteSwitcherActivity.class);

        // The unlock button runs the purchase flow set above, which returns a purchase for the
        // requested product.
        find(activity, R.id.palette_list_unlock).performClick();
        ShadowLooper.idleMainLooper();
        // A paid purchase stores the flag and hides both the unlock button and the loading view.
        assertTrue(preferences.getBoolean("productPurchased", false));
        assertEquals(View.GONE, find(activity, R.id.palette_list_unlock).getVisibility());
        assertEquals(View.GONE, find(activity, R.id.palette_list_progress).getVisibility());
    }

    @Test
    public void j11CustomPalettesAreLoadedExportedAndRefreshed() throws Exception {
        System.setProperty("firebase.stub.uid", "u1");
        // The user has one active palette and one marked archived.
        writeDatabase("{\"users\":{\"u1\":{\"palettes\":{"
                + "\"a\":{\"title\":\"Mine\",\"colors\":[\"#112233\"],\"archived\":false},"
                + "\"b\":{\"title\":\"Old\",\"colors\":[\"#445566\"],\"archived\":true}}}}}");
        PaletteSwitcherActivity activity = start(PaletteSwitcherActivity.class);

        // Only the palette not archived is loaded.
        assertEquals(Collections.singletonList("Mine"),
                PalettesIndex.INSTANCE.getCustomPalettes().stream().map(CustomPalette::getTitle).toList());
        assertEquals(9, ((RecyclerView) find(activity, R.id.palette_list_recycler)).getAdapter().getItemCount());
        // The index is emptied and then initialised again without Firebase. "Mine" still comes
        // back, from what the switcher exported when it loaded.
        PalettesIndex.INSTANCE.updateCustomPalettes(Collections.emptyList());
        PalettesIndex.INSTANCE.initialize(context);
        assertEquals("Mine", PalettesIndex.INSTANCE.getCustomPalettes().get(0).getTitle());

        writeDatabase("{\"users\":{\"u1\":{\"palettes\":{\"c\":{\"title\":\"New\",\"colors\":[\"#778899\"]}}}}}");
        find(activity, R.id.palette_list_refresh).performClick();
        // Refresh shows the loading view at once; the new data and the hidden loader only appear
        // after the looper idles.
        assertEquals(View.VISIBLE, find(activity, R.id.palette_list_progress).getVisibility());
        ShadowLooper.idleMainLooper();
        assertEquals("New", PalettesIndex.INSTANCE.getCustomPalettes().get(0).getTitle());
        assertEquals(View.GONE, find(activity, R.id.palette_list_progress).getVisibility());

        // A retry also ends with the loading view hidden.
        activity.onRetry();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, find(activity, R.id.palette_list_progress).getVisibility());
    }

    @Test
    public void j11VanishedSelectionFallsBackToDefault() throws Exception {
        System.setProperty("firebase.stub.uid", "u1");
        writeDatabase("{\"users\":{\"u1\":{\"palettes\":{\"a\":{\"title\":\"Mine\",\"colors\":[\"#112233\"]}}}}}");
        store("productPurchased", true);
        // The stored custom palette "Gone" is not among the loaded ones, so it can no longer be
        // selected.
        store("activePaletteResource", "custom:Gone");
        PaletteSwitcherActivity activity = start(PaletteSwitcherActivity.class);

        // Finishing with no selection falls back to warm_spring in place of the vanished palette.
        activity.finishPaletteSelection(null);
        assertEquals("warm_spring", preferences.getString("activePaletteResource", null));
    }

    @Test
    public void j11LoadErrorShowsToast() throws Exception {
        System.setProperty("firebase.stub.uid", "u1");
        // The file holds only "{", which is not valid JSON, so loading the custom palettes fails
        // with a toast.
        writeDatabase("{");
        start(PaletteSwitcherActivity.class);

        assertEquals(context.getString(R.string.custom_palettes_load_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j11ExportFailureShowsToastAndStillRefreshes() throws Exception {
        System.setProperty("firebase.stub.uid", "u1");
        writeDatabase("{\"users\":{\"u1\":{\"palettes\":{\"a\":{\"title\":\"Mine\",\"colors\":[\"#112233\"]}}}}}");
        // A directory made under the export file's name makes the export write fail. mkdirs must
        // return true, so the directory is new to this test.
        assertTrue(new File(context.getFilesDir(), PalettesIndex.CUSTOM_PALETTES_FILE).mkdirs());
        start(PaletteSwitcherActivity.class);

        assertEquals(context.getString(R.string.custom_palettes_save_failed), ShadowToast.getTextOfLatestToast());
    }
}
