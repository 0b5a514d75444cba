/*
 * Drives ChoosePaletteHostActivity under Robolectric through its screens: the colour types, a
 * season's or the custom palettes list, a palette, and the premium screen. Each test builds the
 * activity with start(), then clicks views and uses waitFor to let queued work run until a
 * condition holds. Sign-in and database contents come from system properties and a temporary JSON
 * file written by signIn. Network state comes from the shadowed ConnectivityManager, and purchases
 * from BillingClient.purchaseFlow. Assertions read the adapter's rows, the NavController's
 * destination and back stack, the app's preferences and the latest toast.
 */
package com.melbera.me.screens.choose_palette

import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.google.android.material.appbar.MaterialToolbar
import com.melbera.me.MyPaletteApp
import com.melbera.me.R
import com.melbera.me.billing.BillingHelper
import com.melbera.me.model.PalettesIndex
import com.melbera.me.screens.choose_palette.adapters.PaletteAdapter
import com.melbera.me.screens.choose_palette.adapters.PaletteColorAdapter
import com.melbera.me.screens.choose_palette.model.PaletteItem
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ChoosePaletteTest {
    /**
     * Getter properties, so each use reads the current activity, navigation state and adapter
     * rather than a value captured when the test class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication() as MyPaletteApp
    private val prefs get() = app.preferencesDataStore
    private lateinit var activity: ChoosePaletteHostActivity
    /**
     * The primary navigation fragment must be a NavHostFragment, or this cast throws.
     */
    private val host get() = activity.supportFragmentManager.primaryNavigationFragment as NavHostFragment
    /**
     * Null while there is no current destination, so comparisons with a destination id in waitFor
     * simply stay false.
     */
    private val destination get() = host.navController.currentDestination?.id
    /**
     * The list's adapter must be a PaletteAdapter, and rows reflects whatever items it holds at
     * the moment of reading.
     */
    private val rows get() = (view<RecyclerView>(R.id.recycler_view).adapter as PaletteAdapter).items

    /**
     * Runs on both sides of every test, so a failing test can't leave a paying purchaseFlow, a
     * failed setup code or signed-in properties for the next one.
     */
    @Before
    @After
    fun reset() {
        // Billing, the palette index and the stand-ins' settings outlive a test.
        BillingClient.purchaseFlow = { null }
        BillingClient.testSetupResponseCode = BillingClient.BillingResponseCode.OK
        // Clears custom palettes registered by earlier list loads, which would otherwise appear in
        // this test's rows.
        PalettesIndex.updateCustomPalettes(emptyList())
        // With no uid nobody is signed in, and with no database property the database reads as an
        // empty tree.
        System.clearProperty("firebase.stub.uid")
        System.clearProperty("firebase.stub.database")
    }

    /** Signed in and online, with these (title, time) palettes in the database stand-in. */
    private fun signIn(vararg palettes: Pair<String, Long>) {
        // Each pair becomes an entry keyed p0, p1, and so on, with two fixed colours; for example
        // "Office" to 0 becomes "p1": {"title": "Office", ..., "_ts": 0}.
        val items = palettes.mapIndexed { i, (title, ts) ->
            "\"p$i\": {\"title\": \"$title\", \"colors\": [\"#FFFFFF\", \"#336699\"], \"_ts\": $ts}"
        }
        val file = File.createTempFile("database", ".json")
        // The palettes sit under users/u1/palettes, matching the uid set below.
        file.writeText("{\"users\": {\"u1\": {\"palettes\": {${items.joinToString()}}}}}")
        System.setProperty("firebase.stub.database", file.path)
        System.setProperty("firebase.stub.uid", "u1")
        // Gives the active network the INTERNET capability so the app sees itself online; tests
        // that skip signIn rely on staying offline.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    /**
     * Each round advances the main looper's clock by 20 ms and runs what is due, then checks the
     * condition. It then sleeps 20 ms of real time so that work on other threads can post back.
     * After 250 rounds, about 5 s, the test fails. waitFor { true } therefore idles exactly one 20
     * ms round, which is how clicks and back presses are given time to settle.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    private fun start() {
        // setup() takes the activity through create, start and resume, and the test waits until
        // the start destination is shown.
        activity = Robolectric.buildActivity(ChoosePaletteHostActivity::class.java).setup().get()
        waitFor { destination == R.id.chooseColorTypeFragment }
    }

    /**
     * The list counts as loaded once the progress bar is gone and either the list or the
     * placeholder shows, which covers both the online and the offline outcome.
     */
    private fun waitForList() = waitFor {
        destination == R.id.choosePaletteFragment && !view<View>(R.id.progress_bar).isVisible &&
                (view<View>(R.id.list_container).isVisible || view<View>(R.id.placeholder).isVisible)
    }

    private fun open(type: String) {
        // Matches the label exactly; first() throws if no child has that text.
        view<LinearLayout>(R.id.color_types).children.first { (it as TextView).text == type }.performClick()
        waitForList()
    }

    private fun clickRow(position: Int, id: Int = R.id.click_area) {
        val list = view<RecyclerView>(R.id.recycler_view)
        // A view holder only exists for a laid-out row, so the row is scrolled into view and
        // waited for before it is clicked.
        list.scrollToPosition(position)
        waitFor { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(id).performClick()
        waitFor { true }
    }

    private fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor { true }
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * The back stack also holds an entry for the graph itself, which is filtered out so only
     * screen ids remain.
     */
    private fun stack() = host.navController.currentBackStack.value.map { it.destination.id }.filter { it != R.id.nav_graph }

    @Test
    fun j23_startListsColourTypesAndOpensTheirPalettes() {
        start()
        assertEquals(listOf("Spring", "Summer", "Autumn", "Winter", "Custom palettes"),
            view<LinearLayout>(R.id.color_types).children.map { (it as TextView).text }.toList())
        open("Summer")
        val args = ChoosePaletteFragmentArgs.fromBundle(host.navController.currentBackStackEntry!!.arguments!!)
        // "Summer" maps to the resource name "cool_summer", with the label as season name.
        assertEquals(ChoosePaletteFragmentArgs("cool_summer", "Summer"), args)
        assertEquals("Summer palettes", view<MaterialToolbar>(R.id.toolbar).title)
    }

    @Test
    fun j19_seasonListsHeaderCustomStandardFooterAndBanner() {
        // Of the two database palettes, only "My Spring look" is expected among the rows, as a
        // locked custom row.
        signIn("My Spring look" to 1_600_000_000_000, "Office" to 0)
        start()
        open("Spring")
        assertEquals(listOf("PaletteItemHeader", "PaletteItemCustomLocked", "PaletteStandardItemUnlocked",
            "PaletteStandardItemLocked", "PaletteItemFooter"), rows.map { it.javaClass.simpleName })
        // Header and footer rows carry no palette.
        assertEquals(listOf(null, "My Spring look", "Warm Spring", "Light Spring", null), rows.map { it.palette?.name })
        assertTrue(view<View>(R.id.premium_layout).isVisible)
        assertEquals("Learn more", view<Button>(R.id.btn_unlock).text)
    }

    @Test
    fun j20_unlockedPaletteOpensPaletteScreenWithItActive() {
        start()
        open("Spring")
        // Row 1 is the unlocked Warm Spring; clicking it makes it the active palette along with
        // its season.
        clickRow(1)
        assertEquals(R.id.paletteFragment, destination)
        assertEquals("warm_spring", prefs.activePaletteResourceName)
        assertEquals("Spring", prefs.activeSeasonName)
        assertEquals("Warm Spring Palette", view<TextView>(R.id.palette_full_name).text)
    }

    @Test
    fun j21_premiumScreenBuysAndSwitchesTheUnlockButton() {
        start()
        open("Spring")
        view<Button>(R.id.btn_unlock).performClick()
        // "$2.99" is the billing client's default price.
        waitFor { destination == R.id.premiumFragment && view<TextView>(R.id.premium_price).text == "$2.99" }
        assertTrue(prefs.premiumScreenWasShown)
        // The default purchaseFlow gives no purchase, so this buy ends unpaid and the error toast
        // must appear.
        view<Button>(R.id.btn_buy).performClick()
        waitFor { toast() == app.getString(R.string.payment_error_connect_toast) }

        BillingClient.purchaseFlow = { Purchase(arrayListOf(it.sku), "token") }
        view<Button>(R.id.btn_buy).performClick()
        waitForList()
        // Four rows, with nothing locked, means the header, both standard palettes and the footer,
        // since no one is signed in.
        waitFor { rows.none { it.isLocked } && rows.size == 4 }
        assertFalse(view<View>(R.id.premium_layout).isVisible)
        assertEquals("Unlock", view<Button>(R.id.btn_unlock).text)
        assertTrue(prefs.isPurchased)
    }

    @Test
    fun j22_billingAtStartCachesProductDetailsAndStoresTheFlag() {
        // Starts from a stored purchase together with an active palette.
        prefs.activePaletteResourceName = "light_spring"
        prefs.setPurchased(true)
        // Cleared first so the wait sees details fetched now, not ones cached by an earlier test.
        BillingHelper.productDetails = null
        BillingHelper.initialize(app)
        // The purchase billing can't confirm is cleared with its active palette.
        waitFor { !prefs.isPurchased && BillingHelper.productDetails?.price == "$2.99" }
        assertNull(prefs.activePaletteResourceName)
    }

    @Test
    fun lockedRowOpensPremiumUntilPurchasedFromTheList() {
        // Once the premium screen has been shown, the banner's button reads "Unlock" instead of
        // "Learn more" and buys straight from the list.
        prefs.premiumScreenWasShown = true
        start()
        open("Spring")
        assertEquals("Unlock", view<Button>(R.id.btn_unlock).text)
        // Row 2 is the locked Light Spring palette.
        clickRow(2)
        assertEquals(R.id.premiumFragment, destination)
        back()
        waitForList()

        BillingClient.purchaseFlow = { Purchase(arrayListOf(it.sku), "token") }
        view<Button>(R.id.btn_unlock).performClick()
        waitFor { rows.map { it.javaClass.simpleName } == listOf("PaletteItemHeader",
            "PaletteStandardItemUnlocked", "PaletteStandardItemUnlocked", "PaletteItemFooter") }
    }

    @Test
    fun customScreenOfflineShowsPlaceholderAndToast() {
        start()
        open("Custom palettes")
        assertTrue(view<View>(R.id.placeholder).isVisible)
        assertFalse(view<View>(R.id.list_container).isVisible)
        assertEquals(app.getString(R.string.offline_error), toast())
        // Back from the premium screen the list loads again and says so once.
        view<Button>(R.id.btn_unlock).performClick()
        waitFor { destination == R.id.premiumFragment }
        // Back from the premium screen reloads the list; exactly one more toast is expected, and
        // the extra rounds of idling would catch a second one.
        val toasts = ShadowToast.shownToastCount()
        back()
        waitFor { ShadowToast.shownToastCount() > toasts }
        repeat(5) { waitFor { true } }
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        view<Button>(R.id.btn_create_palette).performClick()
        // With no custom palettes the link carries an empty colour list and the plain default
        // title.
        assertEquals("https://palettes.example/palette?v=1&c=&t=My Custom Palette",
            shadowOf(activity).nextStartedActivity.dataString)
        back()
        assertEquals(R.id.chooseColorTypeFragment, destination)
    }

    @Test
    fun seasonMissingFromTheIndexListsTheHeaderAlone() {
        start()
        // Navigates straight to an unknown season, which the start screen doesn't offer.
        host.navController.navigate(R.id.choosePaletteFragment, ChoosePaletteFragmentArgs("no_such_season", "Nowhere").toBundle())
        waitForList()
        assertEquals(listOf("PaletteItemHeader"), rows.map { it.javaClass.simpleName })
    }

    @Test
    fun reboundRowsShowTheirOwnDescriptionAndOutline() {
        start()
        val parent = FrameLayout(activity)
        val palette = app.activePalette
        val custom = PaletteAdapter(listOf(PaletteItem.PaletteItemCustomUnlocked(palette), PaletteItem.PaletteItemCustomUnlocked(palette, "Updated"),
            PaletteItem.PaletteItemCustomLocked(palette), PaletteItem.PaletteItemCustomLocked(palette, "Updated")))
        // Positions 0 and 2 hold rows with no description, each followed by its "Updated" twin.
        // Each holder is bound to the blank row and then to its twin. The description must show
        // after that rebind, so a bind can't leave it hidden from the previous row.
        for (blank in listOf(0, 2)) {
            val holder = custom.onCreateViewHolder(parent, custom.getItemViewType(blank))
            custom.onBindViewHolder(holder, blank)
            custom.onBindViewHolder(holder, blank + 1)
            assertTrue(holder.itemView.findViewById<View>(R.id.description).isVisible)
        }
        val colours = PaletteColorAdapter(listOf(Color.WHITE, Color.BLACK))
        val cell = colours.onCreateViewHolder(parent, 0)
        colours.onBindViewHolder(cell, 0)
        // White gets the outline and black doesn't; the second bind reuses the cell, so the
        // outline must be hidden again.
        assertTrue(cell.itemView.findViewById<View>(R.id.stoke).isVisible)
        colours.onBindViewHolder(cell, 1)
        assertFalse(cell.itemView.findViewById<View>(R.id.stoke).isVisible)
    }

    @Test
    fun customScreenKeepsOnlyTheCustomFavouritesNewestFirst() {
        // _ts values 3, 2, 1: "Spring - Favorite Colors" is expected to be dropped and the rest
        // ordered by descending _ts.
        signIn("Spring - Favorite Colors" to 3, "Custom palettes - Favorite Colors" to 2, "Mine" to 1)
        start()
        open("Custom palettes")
        assertEquals(listOf(null, "Custom palettes - Favorite Colors", "Mine"), rows.map { it.palette?.name })
        assertTrue(rows[1].paletteDescription.startsWith("Updated "))
    }

    @Test
    fun newPaletteLinkTakesTheFirstFreeTitle() {
        signIn("My Custom Palette" to 2, "My Custom Palette 2" to 1)
        start()
        open("Custom palettes")
        clickRow(0)
        // "My Custom Palette" and "My Custom Palette 2" are taken, so the link must carry "My
        // Custom Palette 3".
        assertEquals("https://palettes.example/palette?v=1&c=&t=My Custom Palette 3",
            shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun backRulesKeepAValidActivePalette() {
        start()
        open("Spring")
        // Opening a season's list already makes its first palette active.
        assertEquals("warm_spring", prefs.activePaletteResourceName)
        // Row 3 is the footer here.
        clickRow(3, R.id.btn_choose)
        // With an active palette the footer's way back also drops the palettes list from the stack.
        assertEquals(listOf(R.id.chooseColorTypeFragment, R.id.chooseColorTypeFragment), stack())

        // Signing in mid-test works because the properties are read when the next list loads.
        signIn("Mine" to 1)
        open("Custom palettes")
        // Opening the custom palettes screen clears the active palette, and going back sets the
        // custom palette "Mine" as active.
        assertNull(prefs.activePaletteResourceName)
        back()
        assertEquals("custom:Mine", prefs.activePaletteResourceName)
        assertEquals(R.id.chooseColorTypeFragment, destination)
    }

    @Test
    fun failedPriceLookupHidesTheBannerWithAToast() {
        // The helper's client outlives a test: a failed connection leaves it not ready.
        BillingClient.testSetupResponseCode = 3
        // Reaches the helper's private lazily created client by reflection and connects it with
        // code 3, so that shared client stays not ready.
        val client = BillingHelper::class.java.getDeclaredField("billingClient\$delegate").apply { isAccessible = true }
        ((client.get(BillingHelper) as Lazy<*>).value as BillingClient).startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) = Unit
            override fun onBillingServiceDisconnected() = Unit
        })
        // Clears the helper's cached details and connection flag, so the price must be fetched
        // again through the failing client.
        BillingHelper.productDetails = null
        BillingHelper.isBillingServiceConnected = false
        start()
        open("Spring")
        assertFalse(view<View>(R.id.premium_layout).isVisible)
        assertEquals(app.getString(R.string.purchase_data_error), toast())
        // With the banner hidden the list still holds the header, both standard palettes and the
        // footer.
        assertEquals(4, rows.size)
    }
}
