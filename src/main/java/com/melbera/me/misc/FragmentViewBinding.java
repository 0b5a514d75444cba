package com.melbera.me.misc;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.viewbinding.ViewBinding;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KProperty;

/**
 * Lazily creates a view binding from the fragment's view and drops it when the view lifecycle
 * reaches onDestroy, so a binding never outlives the view it was built from.
 */
public final class FragmentViewBinding<T extends ViewBinding> implements DefaultLifecycleObserver {
    private final Function1<View, T> binder;
    private T binding;

    public FragmentViewBinding(Function1<? super View, ? extends T> binder) {
        Intrinsics.checkNotNullParameter(binder, "binder");
        this.binder = (Function1<View, T>) binder;
    }

    public final T getValue(Fragment thisRef, KProperty<?> property) {
        Intrinsics.checkNotNullParameter(thisRef, "thisRef");
        Intrinsics.checkNotNullParameter(property, "property");
        // Only the first access after a view is created runs the binder; later calls return the
        // cached binding.
        T t = binding;
        if (t == null) {
            // requireView throws if the fragment has no view, so this must only be read between
            // view creation and destruction.
            View view = thisRef.requireView();
            Intrinsics.checkNotNullExpressionValue(view, "thisRef.requireView()");
            t = binder.invoke(view);

            // We refer to this later
            binding = t;

            // This destroys the binding at the right time:
            thisRef.getViewLifecycleOwner().getLifecycle().addObserver(this);
        }
        return t;
    }

    // The remaining lifecycle callbacks keep the observer's default behaviour.
    @Override
    public void onCreate(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onStart(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
    }

    @Override
    public void onResume(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onPause(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onStop(LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        Intrinsics.checkNotNullParameter(owner, "owner");
        // Unregisters before clearing so the next getValue can register again for a new view
        // without piling up observers.
        owner.getLifecycle().removeObserver(this);
        binding = null;
    }
}
