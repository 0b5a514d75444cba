package com.melbera.me.screens.choose_palette

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.melbera.me.R

/**
 * Hosts the palette chooser's navigation graph, which starts at the colour types. The graph is
 * compiled as an xml resource, which the NavHostFragment inflates like any navigation graph.
 */
class ChoosePaletteHostActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val host = NavHostFragment.create(R.xml.nav_graph)
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, host)
                .setPrimaryNavigationFragment(host)
                .commit()
        }
    }
}
