/*
 * Two singleton outcomes, failure or completion; a when over them needs no else branch.
 */
package com.melbera.me.billing

sealed class BillingData {
    object Failure : BillingData()

    object Complete : BillingData()
}
