package com.melbera.me.misc;

/**
 * Asked to load again what failed to load.
 */
public interface RetryListener {
    void onRetry();
}
