package com.melbera.me.misc;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.b_2;
import androidx.lifecycle.c_2;

import i5.l_2;

import j5.i_2;

import n5.f_2;

import x0.a_2;

/**
 * Lazily creates a view binding from the fragment's view and drops it when the view lifecycle
 * reaches the callback b, so a binding never outlives the view it was built from.
 */
public final class FragmentViewBinding<T extends a_2> implements c_2 {
    private final l_2<View, T> binder;
    private T binding;

    public FragmentViewBinding(l_2<? super View, ? extends T> binder) {
        i_2.d(binder, "binder");
        this.binder = (l_2<View, T>) binder;
    }

    public final T getValue(Fragment thisRef, f_2<?> property) {
        i_2.d(thisRef, "thisRef");
        i_2.d(property, "property");
        // Only the first access after a view is created runs the binder; later calls return the
        // cached binding.
        T t = binding;
        if (t == null) {
            l_2<View, T> factory = binder;
            // requireView throws if the fragment has no view, so this must only be read between
            // view creation and destruction.
            View view = thisRef.requireView();
            i_2.c(view, "thisRef.requireView()");
            t = factory.d(view);

            // We refer to this later
            binding = t;

            // This destroys the binding at the right time:
            thisRef.getViewLifecycleOwner().getLifecycle().a(this);
        }
        return (T) t;
    }

    // The remaining lifecycle callbacks keep the observer's default behaviour.
    @Override
    public void a(LifecycleOwner owner) {
        b_2.c(this, owner);
    }

    @Override
    public void c(LifecycleOwner owner) {
        b_2.a(this, owner);
    }

    @Override
    public void e(LifecycleOwner owner) {
        b_2.b(this, owner);
    }

    @Override
    public void f(LifecycleOwner owner) {
        b_2.e(this, owner);
    }

    @Override
    public void g(LifecycleOwner owner) {
        b_2.d(this, owner);
    }

    @Override
    public void b(LifecycleOwner owner) {
        i_2.d(owner, "owner");
        // Unregisters before clearing so the next getValue can register again for a new view
        // without piling up observers.
        owner.getLifecycle().c(this);
        binding = null;
    }
}
