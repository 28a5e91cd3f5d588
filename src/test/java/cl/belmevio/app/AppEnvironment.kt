package cl.belmevio.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import cl.belmevio.stubs.backend.BackendStandIn
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * What the app finds on a device: the backend (here its stand-in, on a free loopback port, named
 * by the app's one backend setting) and a network with internet (Robolectric's default network
 * has no internet capability). Runs before the activity starts.
 */
class AppEnvironment(private val online: Boolean = true) : ExternalResource() {
    lateinit var backend: BackendStandIn

    public override fun before() {
        backend = BackendStandIn.start()
        System.setProperty("belmevio.backend.url", backend.baseUrl)
        setOnline(online)
    }

    public override fun after() {
        backend.stop()
    }

    fun setOnline(online: Boolean) {
        val connectivity = ApplicationProvider.getApplicationContext<BelmeVioApplication>()
            .getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }
}
