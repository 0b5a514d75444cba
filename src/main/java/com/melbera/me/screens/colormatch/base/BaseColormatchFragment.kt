/*
 * Shared abstract base that hands each screen's layout id to Fragment.
 */
package com.melbera.me.screens.colormatch.base

import androidx.fragment.app.Fragment

/**
 * Fragment's default onCreateView inflates layoutId, so subclasses need not override it.
 */
abstract class BaseColormatchFragment(layoutId: Int) : Fragment(layoutId)
