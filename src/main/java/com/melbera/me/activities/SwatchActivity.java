/*
 * Shows one swatch full-screen. start writes the serialized swatch, the swipe hint flag and an
 * optional transition ordinal into the intent; onCreate reads the swatch back, hands it to
 * SwatchFragment, and picks enter and exit animations from the ordinal. With CLEAR_TOP, an
 * existing SwatchActivity lower in the stack is finished along with the activities above it.
 */
package com.melbera.me.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.melbera.me.screens.swatch.SwatchFragment;

import com.melbera.me.R;

import com.melbera.me.model.Palette;

public class SwatchActivity extends AppCompatActivity {
    /**
     * Values travel between start and onCreate as ordinals.
     */
    public enum TransitionType {
        UNDEFINED,
        SLIDE_NEXT,
        SLIDE_PREV,
        FADE_IN
    }

    /**
     * Does nothing when the swatch or the activity is null. Only the slide types are stored. Any
     * other type falls back to the fade in onCreate. showSwipeSuggestion asks SwatchFragment for
     * the swipe hint.
     */
    public static void start(Activity activity,
                             Palette.Swatch swatch,
                             TransitionType type,
                             boolean showSwipeSuggestion) {
        if (swatch == null || activity == null) {
            return;
        }

        Intent swatchIntent = new Intent(activity, SwatchActivity.class);

        swatchIntent.putExtra(Palette.Swatch.class.getName(), Palette.SwatchSerializer.serialize(swatch));
        swatchIntent.putExtra("showSwipeSuggestion", showSwipeSuggestion);

        if (type == TransitionType.SLIDE_NEXT || type == TransitionType.SLIDE_PREV) {
            swatchIntent.putExtra(TransitionType.class.getName(), type.ordinal());
        }

        // CLEAR_TOP without SINGLE_TOP finishes any existing instance and creates a new one, so
        // onCreate always runs.
        swatchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        ContextCompat.startActivity(activity, swatchIntent, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        setContentView(R.layout.swatch_frame);

        // A reused fragment keeps its instance but still gets the swatch from the current intent.
        SwatchFragment fragment = (SwatchFragment)
                getSupportFragmentManager().findFragmentByTag(SwatchFragment.class.getSimpleName());
        String serializedSwatch = getIntent().getStringExtra(Palette.Swatch.class.getName());
        Palette.Swatch swatch = Palette.SwatchSerializer.deserialize(serializedSwatch);

        if (fragment == null) {
            fragment = SwatchFragment.newInstance();
        }

        fragment.setSwatch(swatch);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.swatch_container, fragment, SwatchFragment.class.getSimpleName())
                .commit();

        // A missing extra reads as UNDEFINED, which gets the same long fade as FADE_IN. Example:
        // SLIDE_PREV is stored as ordinal 2, which selects slide_left_in and slide_left_out.
        int desiredEnterTransitionType = getIntent().getIntExtra(
                TransitionType.class.getName(),
                TransitionType.UNDEFINED.ordinal());
        int enterAnim;
        int exitAnim;

        if (desiredEnterTransitionType == TransitionType.SLIDE_NEXT.ordinal()) {
            enterAnim = R.anim.slide_right_in;
            exitAnim = R.anim.slide_right_out;
        }
        else if (desiredEnterTransitionType == TransitionType.SLIDE_PREV.ordinal()) {
            enterAnim = R.anim.slide_left_in;
            exitAnim =  R.anim.slide_left_out;
        }
        else if (desiredEnterTransitionType == TransitionType.FADE_IN.ordinal()) {
            enterAnim = R.anim.long_fade_in;
            exitAnim = R.anim.long_fade_out;
        }
        else {
            enterAnim = R.anim.long_fade_in;
            exitAnim = R.anim.long_fade_out;
        }

        // Called in onCreate, so it sets the animation for the transition into this activity.
        overridePendingTransition(enterAnim, exitAnim);
    }
}
