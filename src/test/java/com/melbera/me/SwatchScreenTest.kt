/*
 * Robolectric tests for SwatchActivity. Each test opens the screen either through
 * SwatchActivity.start from a plain launcher activity or from an intent the app itself produced.
 * swipe sends a short touch gesture across the full-screen swatch and keeps the intent it caused
 * in swiped, so a test can open the next screen from it. idle moves the main looper's clock
 * forward to run delayed animations and timers. Favourites are checked in the season's JSON file
 * through FavoriteFileUtils, named from the active season. Custom palettes added by a test are
 * dropped afterwards.
 */
package com.melbera.me

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.melbera.me.activities.PaletteActivity
import com.melbera.me.activities.SwatchActivity
import com.melbera.me.activities.SwatchActivity.TransitionType
import com.melbera.me.model.FavoritePaletteModel
import com.melbera.me.model.Palette
import com.melbera.me.model.PalettesIndex
import com.melbera.me.model.exchange.CustomPalette
import com.melbera.me.utils.favorites_utils.FavoriteFileUtils
import com.melbera.me.views.TexturedSwatchView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The swatch screen as SwatchActivity.start opens it.
 */
@RunWith(RobolectricTestRunner::class)
class SwatchScreenTest {
    private val app = RuntimeEnvironment.getApplication() as MyPaletteApp
    private val swatches get() = app.activePalette.swatches
    /**
     * The favourites file name is the active season's name followed by " - Favorite Colors", read
     * when it is used.
     */
    private val favorites get() = app.activeSeasonName + " - Favorite Colors"

    @After
    fun dropCustomPalettes() {
        // PalettesIndex is a singleton, so the one-swatch custom palette from the neighbours test
        // would otherwise still be there in later tests.
        PalettesIndex.updateCustomPalettes(emptyList())
    }

    private fun open(swatch: Palette.Swatch, type: TransitionType = TransitionType.FADE_IN, hint: Boolean = false):
        ActivityController<SwatchActivity> {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        SwatchActivity.start(from, swatch, type, hint)
        // Opens the intent SwatchActivity.start recorded, so the screen gets exactly the extras
        // the app would send.
        return open(shadowOf(from).nextStartedActivity)
    }

    /**
     * Advances the main looper's clock by the given seconds and runs every task that falls due,
     * such as delayed sheet and hint changes.
     */
    private fun idle(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** The swatch screen as the app starts it for this intent. */
    private fun open(intent: Intent?) = Robolectric.buildActivity(SwatchActivity::class.java, intent).setup()

    /** The intent of the last swipe. */
    private var swiped: Intent? = null

    /** Flings across the full-screen swatch; returns the swatch a new screen was asked for. */
    private fun swipe(activity: Activity, dx: Float, dy: Float): Palette.Swatch? {
        // The gesture goes to the full-screen swatch view, which handles the swipes.
        val view = activity.findViewById<View>(R.id.fullscreen_swatch_view)
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP).forEachIndexed { i, action ->
            view.dispatchTouchEvent(MotionEvent.obtain(0, i * 50L, action, 200 + dx * i / 2, 250 + dy * i / 2, 0))
        }
        // Kept so a test can open the screen this swipe asked for.
        swiped = shadowOf(activity).nextStartedActivity
        // Null when the swipe started no screen.
        return swiped?.let {
            Palette.SwatchSerializer.deserialize(it.getStringExtra(Palette.Swatch::class.java.name))
        }
    }

    private fun <T : View> Activity.view(id: Int) = findViewById<T>(id)

    @Test
    fun startOpensTheSwatchWithTheAskedSlide() {
        // SLIDE_NEXT sets slide_right_in as the enter animation.
        val activity = open(swatches[0], TransitionType.SLIDE_NEXT).get()
        assertEquals(R.anim.slide_right_in, shadowOf(activity).pendingTransitionEnterAnimationResourceId)
        assertEquals("Coral", activity.view<TextView>(R.id.colorLabel).text.toString())
    }

    @Test
    fun showsTitleSeasonColourNameAndDarkenedLabel() {
        // The switcher stores no season: the stored palette's own season wins over a stale one.
        app.preferencesDataStore.activePaletteResourceName = "warm_spring"
        // A season id that does not match the stored palette.
        app.preferencesDataStore.activeSeasonId = "cool_winter"
        val swatch = swatches[2] // #98FB98, no label
        val activity = open(swatch).get()
        val toolbar = activity.view<MaterialToolbar>(R.id.toolbar)
        // The title is the palette's full name, and the subtitle comes from that palette's own
        // season.
        assertEquals(app.activePalette.fullName, toolbar.title)
        assertEquals(app.getString(R.string.classic_spring_subtitle), toolbar.subtitle)
        val label = activity.view<TextView>(R.id.colorLabel)
        assertEquals("Mint", label.text.toString())
        val hsv = { c: Int -> FloatArray(3).also { Color.colorToHSV(c, it) }[2] }
        // The label background keeps the swatch's hue but half its HSV value, within 0.01.
        assertEquals(hsv(swatch.color) / 2, hsv((label.background as ColorDrawable).color), 0.01f)
    }

    @Test
    fun swipesOpenTheNextSwatchAndMoveTheSheet() {
        app.preferencesDataStore.activePaletteResourceName = "warm_spring"
        val palette = Robolectric.buildActivity(PaletteActivity::class.java).setup().get()
        // Opened by tapping the palette grid, as a user would, and unlike the helper's default
        // this route shows the swipe hint.
        palette.view<ViewGroup>(R.id.palette_swatches).getChildAt(0).performClick()
        val activity = open(shadowOf(palette).nextStartedActivity).get()
        val hint = activity.view<View>(R.id.swipe_suggestion)
        assertEquals(View.VISIBLE, hint.visibility)
        // A left swipe (dx -300) asks for the next swatch.
        assertEquals(swatches[1], swipe(activity, -300f, 0f))
        // A screen reached by swiping never shows the hint.
        assertEquals(View.GONE, open(swiped).get().view<View>(R.id.swipe_suggestion).visibility)
        val sheet = activity.view<View>(R.id.swatch_bottom_sheet)
        swipe(activity, 0f, -300f)
        idle()
        // An upward swipe raises the bottom sheet, giving it a negative translation once a second
        // has passed.
        assertTrue(sheet.translationY < 0)
        activity.view<View>(R.id.top_sheet_handle).performClick()
        idle()
        // Tapping the handle brings the raised sheet back to zero.
        assertEquals(0f, sheet.translationY)
        idle(3)
        // The hint goes away on its own after the further three seconds, five in all since the
        // screen opened.
        assertEquals(View.GONE, hint.visibility)
    }

    @Test
    fun neighboursWrapAroundAndAnOnlySwatchHasNone() {
        // Neighbours wrap: a right swipe from the first swatch gives the last, and a left swipe
        // from the last gives the first.
        assertEquals(swatches.last(), swipe(open(swatches.first()).get(), 300f, 0f))
        assertEquals(swatches.first(), swipe(open(swatches.last()).get(), -300f, 0f))
        PalettesIndex.updateCustomPalettes(listOf(CustomPalette("Solo", listOf("#123456"))))
        // A custom palette becomes active through CUSTOM_PREFIX plus its title.
        app.preferencesDataStore.activePaletteResourceName = Palette.CUSTOM_PREFIX + "Solo"
        val only = open(swatches[0], hint = true).get()
        // Even when asked for, the hint stays hidden on a palette with only one swatch.
        assertEquals(View.GONE, only.view<View>(R.id.swipe_suggestion).visibility)
        // The second swipe runs only if the first started nothing; null means neither direction
        // opened a screen.
        assertNull(swipe(only, 300f, 0f) ?: swipe(only, -300f, 0f))
    }

    @Test
    fun aTappedFabricShowsAndSurvivesARestart() {
        val controller = open(swatches[0])
        val tiles = controller.get().view<LinearLayout>(R.id.textures_container)
        assertEquals(4, tiles.childCount)
        // Tile 1 is Denim, and tapping it confirms the fabric with a toast.
        tiles.getChildAt(1).performClick()
        assertEquals("Shown on Denim", ShadowToast.getTextOfLatestToast())
        controller.get().view<View>(R.id.top_sheet_handle).performClick()
        controller.pause().stop().destroy()
        // A new screen for the same swatch once the old one is destroyed. After idling it shows
        // Denim again, and the sheet raised by the handle tap is still raised.
        val again = open(swatches[0]).get()
        idle()
        assertEquals("Denim", again.view<TexturedSwatchView>(R.id.fullscreen_swatch_view).fabric.name)
        assertTrue(again.view<View>(R.id.swatch_bottom_sheet).translationY < 0)
    }

    @Test
    fun aSecondTapClearsTheFabric() {
        val activity = open(swatches[0]).get()
        val tile = activity.view<LinearLayout>(R.id.textures_container).getChildAt(0)
        tile.performClick()
        // Tapping the tile already shown removes the fabric again.
        tile.performClick()
        assertNull(activity.view<TexturedSwatchView>(R.id.fullscreen_swatch_view).fabric)
        assertEquals("Coral, no fabric", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun likeAddsTheColourToTheSeasonFavourites() {
        val like = open(swatches[0]).get().view<ImageView>(R.id.iv_like_swatch_fragment)
        assertFalse(like.isSelected)
        like.performClick()
        // Liking coral stores its hex, #FF7F50, in the season's favourites file.
        assertEquals(listOf("#FF7F50"), FavoriteFileUtils.getFavoritePaletteJson(favorites).colors)
        assertTrue(like.isSelected)
        assertEquals(app.getString(R.string.favorite_color_added), ShadowToast.getTextOfLatestToast())
        // The favourites file is also recorded as changed in the preferences data store.
        assertTrue(app.preferencesDataStore.getFavoritePalettesThatAreChanged().containsKey(favorites))
    }

    @Test
    fun likeStopsAt51Colours() {
        // Fills the file with 51 greys, #000000 up to #323232, where 0x32 is 50.
        val greys = MutableList(51) { String.format("#%02X%02X%02X", it, it, it) }
        FavoriteFileUtils.saveFavoritePaletteInJson(FavoritePaletteModel(favorites, greys), favorites)
        open(swatches[0]).get().view<View>(R.id.iv_like_swatch_fragment).performClick()
        // At 51 colours a further like is refused: the size stays 51 and the maximum-colours toast
        // shows.
        assertEquals(51, FavoriteFileUtils.getFavoritePaletteJson(favorites).colors.size)
        assertEquals(app.getString(R.string.favorite_toast_max_colors), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun likeRemovesANearMatchByLab() {
        // #FF7F52 is two steps of blue away from coral's #FF7F50.
        val stored = mutableListOf("#000000", "#FF7F52")
        FavoriteFileUtils.saveFavoritePaletteInJson(FavoritePaletteModel(favorites, stored), favorites)
        val like = open(swatches[0]).get().view<ImageView>(R.id.iv_like_swatch_fragment)
        // The near match already counts as coral, so the like icon starts selected.
        assertTrue(like.isSelected)
        like.performClick()
        // Unliking removes that stored near match and leaves the black entry.
        assertEquals(listOf("#000000"), FavoriteFileUtils.getFavoritePaletteJson(favorites).colors)
        assertFalse(like.isSelected)
    }
}
