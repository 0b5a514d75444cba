package c1;

/**
 * Asked to load again what failed to load.
 */
public interface RetryListener {
    void onRetry();
}
