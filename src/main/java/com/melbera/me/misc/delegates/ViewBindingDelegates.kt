/*
 * Builds a FragmentViewBinding from a function that turns a View into a binding of type T.
 */
package com.melbera.me.misc.delegates

import android.view.View
import androidx.viewbinding.ViewBinding
import com.melbera.me.misc.FragmentViewBinding

fun <T : ViewBinding> viewBinding(binder: (View) -> T) = FragmentViewBinding(binder)
