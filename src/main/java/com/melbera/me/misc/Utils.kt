package com.melbera.me.misc

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Size
import android.view.Gravity
import android.widget.Toast
import com.melbera.me.R

object Utils {
    /**
     * Does nothing without an activity, e.g. once a fragment is detached. Billing callbacks may
     * call it from other threads, so the toast is shown on the UI thread.
     */
    @JvmStatic
    fun showToast(activity: Activity?, message: String, duration: Int) {
        activity?.runOnUiThread { Toast.makeText(activity, message, duration).show() }
    }

    /**
     * A toast at the top of the screen, above the fabric tiles.
     */
    @JvmStatic
    fun showFabricToast(activity: Activity?, message: String, duration: Int) {
        activity ?: return
        Toast.makeText(activity, message, duration).apply { setGravity(Gravity.TOP, 0, 0) }.show()
    }

    @JvmStatic
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.getNetworkCapabilities(manager.activeNetwork)
            ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /**
     * The classic subtitle of a season, null for other ids.
     */
    @JvmStatic
    fun getToolbarSubtitle(context: Context, seasonId: String): String? = when (seasonId) {
        "warm_spring" -> context.getString(R.string.classic_spring_subtitle)
        "cool_summer" -> context.getString(R.string.classic_summer_subtitle)
        "warm_autumn" -> context.getString(R.string.classic_autumn_subtitle)
        "cool_winter" -> context.getString(R.string.classic_winter_subtitle)
        else -> null
    }

    /**
     * The activity's screen size in dp.
     */
    @JvmStatic
    fun getScreenMetrics(activity: Activity): Size {
        val metrics = activity.resources.displayMetrics
        return Size((metrics.widthPixels / metrics.density).toInt(), (metrics.heightPixels / metrics.density).toInt())
    }
}
