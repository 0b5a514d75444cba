/*
 * Hosts the color-matching screen and provides a helper that gets camera permission before opening
 * it. A fragment builds CameraPermissionRequester and calls requestCameraAndOpen. When permission
 * is already granted the screen starts at once. Otherwise the swatch is kept in pendingSwatch and
 * the fragment asks for permission with request code 1; the fragment must then pass its permission
 * result to onRequestPermissionsResult, which opens the screen with the kept swatch on a grant.
 * onCreate locks the orientation to the one the device currently shows, then shows
 * ColormatchFragment with a long fade.
 */
package com.melbera.me.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Surface;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melbera.me.fragments.ColormatchFragment;

import com.melbera.me.misc.Utils;

import com.melbera.me.R;

import com.melbera.me.model.Palette;

public class ColormatchActivity extends AppCompatActivity {
    /**
     * Bound to one fragment: that fragment's activity starts the intents, and its
     * requestPermissions call routes the answer back through the fragment to this helper.
     */
    public static class CameraPermissionRequester {
        private Fragment fragment;
        /**
         * Holds the swatch between requestCameraAndOpen and the permission answer. It is not
         * cleared after use; only the next request that needs permission overwrites it.
         */
        private Palette.Swatch pendingSwatch;

        public CameraPermissionRequester(Fragment fragment) {
            this.fragment = fragment;
        }

        /**
         * A null fragment starts nothing. A null swatch still opens the screen, just without the
         * swatch extra.
         */
        private void launchColormatch(Palette.Swatch swatch)
        {
            if (fragment != null)
            {
                Intent colorMatchIntent = new Intent(fragment.getActivity(),
                        ColormatchActivity.class);

                if (swatch != null)
                {
                    // Stored under the swatch class name, the same key SwatchActivity reads back
                    // as a string extra.
                    colorMatchIntent.putExtra(
                            Palette.Swatch.class.getName(),
                            Palette.SwatchSerializer.serialize(swatch));
                }

                // NO_HISTORY keeps the match screen off the back stack once the user leaves it.
                colorMatchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                ContextCompat.startActivity(
                        fragment.getActivity(),
                        colorMatchIntent,
                        null);
            }
        }

        /**
         * Returns true whenever a fragment is bound, whatever the request code, and false only
         * when the fragment is null.
         */
        public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
            if (fragment != null)
            {
                switch (requestCode) {
                    case 1: {
                        // Exactly one granted entry is needed. An empty result array, as when the
                        // request is interrupted, shows the toast instead.
                        if(grantResults.length == 1
                                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        {
                            launchColormatch(pendingSwatch);
                        }
                        else
                        {
                            Utils.showToast(fragment.getActivity(),
                                    fragment.getString(R.string.request_permission),
                                    Toast.LENGTH_LONG);
                        }
                    }
                }

                return true;
            }

            return false;
        }

        /**
         * The fragment is used here without a null check, so it must be set before calling.
         */
        public void requestCameraAndOpen(Palette.Swatch swatch){
            int permission = ContextCompat.checkSelfPermission(
                    fragment.getActivity(),
                    Manifest.permission.CAMERA);

            if (permission != PackageManager.PERMISSION_GRANTED)
            {
                pendingSwatch = swatch;
                // Request code 1 must match the case in onRequestPermissionsResult, or the answer
                // is never acted on.
                fragment.requestPermissions(
                        new String[]{Manifest.permission.CAMERA},
                        1);
            }
            else
            {
                launchColormatch(swatch);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        applyOrientation();
        setContentView(R.layout.colormatch_frame);

        Fragment fragment =
                getSupportFragmentManager().findFragmentByTag(ColormatchFragment.class.getSimpleName());

        if (fragment == null) {
            fragment = ColormatchFragment.newInstance();
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.colormatch_container, fragment, ColormatchFragment.class.getSimpleName())
                .commit();

        overridePendingTransition(R.anim.long_fade_in, R.anim.long_fade_out);
    }

    /**
     * Locks the activity to whichever of the four orientations the device shows now, so turning
     * the device does not rotate the screen. Example: landscape configuration with ROTATION_270
     * gives REVERSE_LANDSCAPE. If the configuration is neither portrait nor landscape, the
     * currently requested orientation is set again unchanged.
     */
    private void applyOrientation() {
        int orientation = getRequestedOrientation();
        int deviceRotation = getWindowManager().getDefaultDisplay().getRotation();
        int deviceOrientation = getResources().getConfiguration().orientation;

        switch (deviceOrientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // ROTATION_0 and ROTATION_270 count as upright portrait; any other rotation gives
                // reverse portrait.
                if (deviceRotation == Surface.ROTATION_0 || deviceRotation == Surface.ROTATION_270) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (deviceRotation == Surface.ROTATION_0 || deviceRotation == Surface.ROTATION_90) {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                break;
        }

        // Small screens stay in portrait
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            // Both landscape results fall back to plain portrait, not reverse. Example: a reported
            // height of 480 turns REVERSE_LANDSCAPE into PORTRAIT.
            if (Utils.getScreenMetrics(this).getHeight() < 500) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }

        setRequestedOrientation(orientation);
    }
}
