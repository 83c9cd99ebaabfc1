/*
 * Hosts PlayAssetDeliveryFragment in an activity of its own, whose only view is a fragment
 * container built in code.
 */
package com.quanevo.bfg.placeholder.resources.playAssetDelivery

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import com.quanevo.cc5.R

/**
 * An activity of its own showing the download screen.
 */
class PlayAssetDeliveryUI : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = FragmentContainerView(this)
        container.id = R.id.fragment_container
        setContentView(container)
        // The fragment is added only on a fresh start. After recreation the fragment manager
        // restores it itself, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, PlayAssetDeliveryFragment::class.java, null)
                .commit()
        }
    }
}
