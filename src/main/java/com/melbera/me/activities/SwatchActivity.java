package com.melbera.me.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import b1.SwatchFragment;

import com.melbera.me.allseasons.R;

import d1.Colors;

import e.d_2;

public class SwatchActivity extends e.b_2 {
    public enum TransitionType {
        UNDEFINED,
        SLIDE_NEXT,
        SLIDE_PREV,
        FADE_IN
    }

    /**
     * Does nothing when the swatch or the activity is null. Only the slide types are stored. Any
     * other type falls back to the fade in onCreate.
     */
    public static void start(Activity activity,
                             Colors.Swatch swatch,
                             TransitionType type) {
        if (swatch == null || activity == null) {
            return;
        }

        Intent swatchIntent = new Intent(activity, SwatchActivity.class);

        swatchIntent.putExtra(Colors.Swatch.class.getName(), Colors.SwatchSerializer.serialize(swatch));

        if (type == TransitionType.SLIDE_NEXT || type == TransitionType.SLIDE_PREV) {
            // Stored as an ordinal and compared by ordinal in onCreate, so the order of the enum
            // constants must not change.
            swatchIntent.putExtra(TransitionType.class.getName(), type.ordinal());
        }

        // CLEAR_TOP finishes any activities above an existing SwatchActivity instead of stacking
        // another one.
        swatchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        ContextCompat.startActivity(activity, swatchIntent, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d_2.F(1);
        setContentView(R.layout.swatch_frame);

        Fragment fragment = (SwatchFragment)
                z().i0(SwatchFragment.class.getSimpleName());
        String serializedSwatch = getIntent().getStringExtra(Colors.Swatch.class.getName());
        Colors.Swatch swatch = Colors.SwatchSerializer.deserialize(serializedSwatch);

        if (fragment == null) {
            fragment = SwatchFragment.newInstance();
        }

        ((SwatchFragment) fragment).setSwatch(swatch);
        z().m()
                .p(R.id.swatch_container, fragment, SwatchFragment.class.getSimpleName())
                .h();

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

        overridePendingTransition(enterAnim, exitAnim);
    }
}
