/*
 * Robolectric tests for the two colour-match buttons on the swatch screen and for
 * ColormatchActivity itself. swatchScreen opens SwatchActivity by the same route the app uses, and
 * askCamera builds on it to click the camera button and send back a permission answer. Each test
 * reads the intent the swatch screen recorded and builds ColormatchActivity from it with
 * colormatch. It then checks the viewfinder, the loaded picture or the requested orientation. The
 * coral swatch is read from the app's active palette on every access.
 */
package com.melbera.me

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.Surface
import android.view.View
import android.widget.ImageView
import com.melbera.me.activities.ColormatchActivity
import com.melbera.me.activities.SwatchActivity
import com.melbera.me.model.Palette
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowToast

/**
 * Colour matching from the swatch screen, by camera and by picture, and ColormatchActivity's
 * orientation.
 */
@RunWith(RobolectricTestRunner::class)
class ColormatchTest {
    /**
     * Under Robolectric the running application is the app's own MyPaletteApp, so its active
     * palette and resources can be read directly.
     */
    private val app = RuntimeEnvironment.getApplication() as MyPaletteApp
    /**
     * A getter, not a stored value, so each test compares against the first swatch of whichever
     * palette is active at that moment.
     */
    private val coral get() = app.activePalette.swatches[0]

    private fun swatchScreen(): Activity {
        // A plain Activity only launches the screen: its shadow records the intent
        // SwatchActivity.start issues, and that intent then builds the real swatch screen.
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        SwatchActivity.start(from, coral, SwatchActivity.TransitionType.FADE_IN, false)
        return Robolectric.buildActivity(SwatchActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
    }

    /** Taps the camera button and answers the permission request. */
    private fun askCamera(answer: Int): Activity {
        val activity = swatchScreen()
        activity.findViewById<View>(R.id.colormatch_camera_button).performClick()
        // The click has to ask for exactly the CAMERA permission; any other request array fails
        // here.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        // The answer goes back with the recorded request code and permissions, so the activity
        // receives it as the result of the request it made itself.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(answer))
        return activity
    }

    private fun colormatch(intent: Intent) = Robolectric.buildActivity(ColormatchActivity::class.java, intent).setup().get()

    @Test
    fun grantedCameraOpensTheMatchWithTheViewfinderDrawn() {
        // With the permission granted, the swatch screen starts the colour match, and this intent
        // is what it passed.
        val intent = shadowOf(askCamera(PackageManager.PERMISSION_GRANTED)).nextStartedActivity
        // The swatch travels as a string extra keyed by the Swatch class name, and deserialising
        // it must give back the same coral swatch.
        assertEquals(coral, Palette.SwatchSerializer.deserialize(intent.getStringExtra(Palette.Swatch::class.java.name)))
        val viewfinder = colormatch(intent).findViewById<View>(R.id.viewfinder)
        // Drawing the viewfinder into a bitmap of its own size runs its draw code; the test passes
        // when nothing is raised and no toast appears.
        viewfinder.draw(Canvas(Bitmap.createBitmap(viewfinder.width, viewfinder.height, Bitmap.Config.ARGB_8888)))
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun viewfinderWithoutAColourDrawsTheDarkOverlay() {
        // An empty intent carries no swatch extra, so the viewfinder has no colour to draw.
        val viewfinder = colormatch(Intent()).findViewById<View>(R.id.viewfinder)
        val bitmap = Bitmap.createBitmap(viewfinder.width, viewfinder.height, Bitmap.Config.ARGB_8888)
        viewfinder.draw(Canvas(bitmap))
        // Only the middle row is sampled, and one pixel there matching mid_dark_overlay is enough;
        // native graphics mode makes the pixels real.
        val middleRow = (0 until bitmap.width).map { bitmap.getPixel(it, bitmap.height / 2) }
        assertTrue(app.getColor(R.color.mid_dark_overlay) in middleRow)
    }

    @Test
    fun deniedCameraShowsTheToast() {
        // The last start is the permission request itself: no colour match opened.
        val lastStart = shadowOf(askCamera(PackageManager.PERMISSION_DENIED)).nextStartedActivity
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, lastStart.action)
        // The denial is reported only through a toast carrying the request_permission text.
        assertEquals(app.getString(R.string.request_permission), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun orientationIsFixedAsTheScreenStandsAndSmallScreensStayPortrait() {
        // Each triple holds the screen qualifiers, the display rotation and the orientation
        // expected. At ROTATION_90 the 900x600dp screen locks to landscape, but the 700x400dp one
        // locks to portrait.
        val cases = listOf(
            Triple("w400dp-h700dp-port", Surface.ROTATION_0, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
            Triple("w400dp-h700dp-port", Surface.ROTATION_90, ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT),
            Triple("w900dp-h600dp-land", Surface.ROTATION_90, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
            Triple("w900dp-h600dp-land", Surface.ROTATION_270, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE),
            Triple("w700dp-h400dp-land", Surface.ROTATION_90, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        )
        for ((qualifiers, rotation, expected) in cases) {
            RuntimeEnvironment.setQualifiers(qualifiers)
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation)
            // The message joins the qualifiers and the rotation constant (for example
            // "w700dp-h400dp-land1"), so a failure names its case.
            assertEquals(qualifiers + rotation, expected, colormatch(Intent()).requestedOrientation)
        }
    }

    @Test
    fun aPickedPictureOpensTheMatchOnIt() {
        val activity = swatchScreen()
        activity.findViewById<View>(R.id.colormatch_picture_button).performClick()
        // The picture button must start a picker for a result, not a plain activity, and with
        // ACTION_GET_CONTENT.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // A resource Uri stands in for the picker's content Uri (same ImageView path, no file descriptors).
        val picture = Uri.parse("android.resource://" + app.packageName + "/" + R.drawable.fabric_linen)
        // Hands the result back to the swatch screen as if the picker had returned RESULT_OK with
        // this Uri as data.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picture))
        val intent = shadowOf(activity).nextStartedActivity
        // The picked Uri is passed on unchanged as the colour match's intent data.
        assertEquals(picture, intent.data)
        val match = colormatch(intent)
        assertNotNull(match.findViewById<ImageView>(R.id.colormatch_picture).drawable)
        // In picture mode the picture view holds a drawable and the camera preview is hidden.
        assertEquals(View.GONE, match.findViewById<View>(R.id.camera_preview).visibility)
    }
}
