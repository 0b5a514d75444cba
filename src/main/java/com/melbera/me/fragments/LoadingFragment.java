package com.melbera.me.fragments;

import androidx.fragment.app.Fragment;

import com.melbera.me.R;

/**
 * A progress bar shown while the palette switcher loads.
 */
public class LoadingFragment extends Fragment {
    public LoadingFragment() {
        super(R.layout.loading_fragment);
    }

    public static LoadingFragment newInstance() {
        return new LoadingFragment();
    }
}
