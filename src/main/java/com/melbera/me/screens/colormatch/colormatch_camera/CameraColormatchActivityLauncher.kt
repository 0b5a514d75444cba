package com.melbera.me.screens.colormatch.colormatch_camera

import androidx.fragment.app.Fragment
import com.melbera.me.activities.ColormatchActivity
import com.melbera.me.model.Palette

/**
 * Opens the colour match on the camera for a swatch, asking for the camera permission first. The
 * owner fragment passes its permission results to onRequestPermissionsResult.
 */
class CameraColormatchActivityLauncher(private var ownerFragment: Fragment) {
    private var requester = ColormatchActivity.CameraPermissionRequester(ownerFragment)

    /**
     * A new owner gets a new requester; the same owner keeps the one that may wait for a result.
     */
    fun setOwnerFragment(fragment: Fragment) {
        if (fragment !== ownerFragment) {
            ownerFragment = fragment
            requester = ColormatchActivity.CameraPermissionRequester(fragment)
        }
    }

    fun startActivity(swatch: Palette.Swatch) = requester.requestCameraAndOpen(swatch)

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
        requester.onRequestPermissionsResult(requestCode, permissions, grantResults)
}
