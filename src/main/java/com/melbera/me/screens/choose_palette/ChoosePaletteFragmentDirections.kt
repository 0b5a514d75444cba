/*
 * Builds the NavDirections for four navigation actions; the private constructor leaves the
 * companion factories as the only entry point. Two actions carry no arguments and just wrap an
 * action id in ActionOnlyNavDirections. The other two take the same three Boolean flags, each
 * defaulting to false, and differ only in their action id. Their private data classes build a
 * fresh Bundle of the flags each time arguments is read.
 */
package com.melbera.me.screens.choose_palette

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.melbera.me.R

class ChoosePaletteFragmentDirections private constructor() {
    /**
     * Kept private, so callers only ever see the NavDirections returned by the factory; as a data
     * class, two instances with equal flags are equal.
     */
    private data class ActionChoosePaletteFragmentToChooseColorTypeFragment(
        val isFromOnboarding: Boolean = false,
        val isAfterLogout: Boolean = false,
        val isFromSettings: Boolean = false
    ) : NavDirections {
        override val actionId: Int = R.id.action_choosePaletteFragment_to_chooseColorTypeFragment

        override val arguments: Bundle
            get() {
                val result = Bundle()
                // All three flags are written even when false, so the destination always receives
                // every key.
                result.putBoolean("isFromOnboarding", this.isFromOnboarding)
                result.putBoolean("isAfterLogout", this.isAfterLogout)
                result.putBoolean("isFromSettings", this.isFromSettings)
                return result
            }
    }

    private data class ActionChoosePaletteFragmentToChooseColorTypeFragmentInclusive(
        val isFromOnboarding: Boolean = false,
        val isAfterLogout: Boolean = false,
        val isFromSettings: Boolean = false
    ) : NavDirections {
        /**
         * Carries the same flags as the non-inclusive action; only this id differs, so whatever
         * the navigation graph defines for it decides the different behaviour.
         */
        override val actionId: Int = R.id.action_choosePaletteFragment_to_chooseColorTypeFragmentInclusive

        override val arguments: Bundle
            get() {
                val result = Bundle()
                result.putBoolean("isFromOnboarding", this.isFromOnboarding)
                result.putBoolean("isAfterLogout", this.isAfterLogout)
                result.putBoolean("isFromSettings", this.isFromSettings)
                return result
            }
    }

    companion object {
        fun actionChoosePaletteFragmentToPremiumFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_choosePaletteFragment_to_premiumFragment)

        fun actionChoosePaletteFragmentToPaletteFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_choosePaletteFragment_to_paletteFragment)

        fun actionChoosePaletteFragmentToChooseColorTypeFragmentInclusive(
            isFromOnboarding: Boolean = false,
            isAfterLogout: Boolean = false,
            isFromSettings: Boolean = false
        ): NavDirections =
            ActionChoosePaletteFragmentToChooseColorTypeFragmentInclusive(isFromOnboarding,
                isAfterLogout, isFromSettings)

        /**
         * Named arguments let a caller set a single flag: isFromSettings = true leaves
         * isFromOnboarding and isAfterLogout false.
         */
        fun actionChoosePaletteFragmentToChooseColorTypeFragment(
            isFromOnboarding: Boolean = false,
            isAfterLogout: Boolean = false,
            isFromSettings: Boolean = false
        ): NavDirections =
            ActionChoosePaletteFragmentToChooseColorTypeFragment(isFromOnboarding, isAfterLogout,
                isFromSettings)
    }
}
