package com.melbera.me.screens.choose_palette

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.melbera.me.MyPaletteApp
import com.melbera.me.R
import com.melbera.me.billing.BillingData
import com.melbera.me.billing.BillingHelper
import com.melbera.me.misc.Utils
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch

/**
 * Shows what premium unlocks and its price, and buys it. Showing it marks the premium screen as
 * seen and tells the palette list to turn its learn button into an unlock button; a completed
 * purchase is reported to the list, which reloads, and closes this screen.
 */
class PremiumFragment : Fragment(R.layout.premium_fragment) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (requireActivity().application as MyPaletteApp).preferencesDataStore.premiumScreenWasShown = true
        setFragmentResult("ON_CHANGE_LEARN_BUTTON", Bundle())

        val price = view.findViewById<TextView>(R.id.premium_price)
        viewLifecycleOwner.lifecycleScope.launch {
            BillingHelper.getProductDetails().take(1).catch { emit(null) }.collect {
                price.text = it?.price ?: getString(R.string.purchase_data_error)
            }
        }

        view.findViewById<Button>(R.id.btn_buy).setOnClickListener {
            BillingHelper.buyProduct(requireActivity(), object : BillingHelper.BillingOnCompleteListener {
                // Billing may answer on a background thread, so the answer is handled on the main one.
                override fun onComplete(result: BillingData) {
                    lifecycleScope.launch {
                        when (result) {
                            BillingData.Complete -> {
                                setFragmentResult("ON_PRODUCT_PURCHASED", Bundle())
                                findNavController().popBackStack()
                            }
                            BillingData.Failure -> Utils.showToast(
                                activity, getString(R.string.payment_error_connect_toast), Toast.LENGTH_LONG
                            )
                        }
                    }
                }
            })
        }
    }
}
