/*
 * Checks PrivatePolicyActivity offline and online in one test. Without the internet capability, it
 * shows a No internet connection dialog. Once the active network has that capability, a second
 * instance adds no dialog, loads the policy URL into its WebView, and finishes when the toolbar's
 * only ImageButton is clicked.
 */
package com.evdato

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class PrivatePolicyActivityTest {
    @Test
    fun showsPolicyPageClosesAndWarnsWhenOffline() {
        Robolectric.buildActivity(PrivatePolicyActivity::class.java).setup()
        idle()
        assertEquals("No internet connection", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())

        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        Robolectric.buildActivity(PrivatePolicyActivity::class.java).setup().get().also { online ->
            idle()
            // Still one dialog, the one shown offline, so the online instance added none.
            assertEquals(1, ShadowDialog.getShownDialogs().size)
            assertEquals("https://app.example/private_policy", shadowOf(online.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
            // single throws unless the toolbar holds exactly one ImageButton.
            online.findViewById<Toolbar>(R.id.nav_toolbar).all().filterIsInstance<ImageButton>().single().performClick()
            assertTrue(online.isFinishing)
        }
    }
}
