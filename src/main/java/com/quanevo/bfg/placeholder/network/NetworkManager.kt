/*
 * Tracks whether the device has a validated internet connection and reports each change to
 * NetworkConnection. Calling startMonitoring launches a coroutine that waits until init() has been
 * called, reads the active network's capabilities once, then registers this object as its own
 * system network callback. From then on the overridden callbacks re-evaluate the status, and
 * updateConnectionStatus notifies only on the first value or a real change. The isRegistered flag
 * pairs startMonitoring with stopMonitoring, so repeated calls do nothing.
 */
package com.quanevo.bfg.placeholder.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NetworkManager(context: Context) : ConnectivityManager.NetworkCallback() {
    companion object {
        private const val LOG_TAG = "NetworkManager"
    }

    private val connectivityManager: ConnectivityManager? = context.getSystemService(ConnectivityManager::class.java)
    private val filter: NetworkRequest = buildInternetAvailabilityFilter()

    /**
     * Gate completed by init(). Monitoring suspends on it, so no status read or callback
     * registration happens before init() runs. A second complete() call has no effect.
     */
    private val initialization = CompletableDeferred<Unit>()
    private var networkJob: Job? = null

    /**
     * Stays null until the first status is determined, so the first update always notifies.
     */
    private var isConnected: Boolean? = null
    /**
     * Flipped by compareAndSet, so concurrent or repeated start calls launch one job, and stop
     * acts only after a start.
     */
    private val isRegistered = AtomicBoolean(false)

    fun init() {
        initialization.complete(Unit)
    }

    internal suspend fun awaitInitialization() {
        initialization.await()
    }

    fun startMonitoring() {
        if (isRegistered.compareAndSet(false, true)) {
            networkJob = CoroutineScope(Dispatchers.Main).launch {
                // Only the wait runs on IO; the status read and registration resume on Main.
                withContext(Dispatchers.IO) {
                    awaitInitialization()
                }
                try {
                    // Reading the current state before registering gives isConnected a value even
                    // if no callback ever fires.
                    val activeNetwork = connectivityManager?.activeNetwork
                    val capabilities = connectivityManager?.getNetworkCapabilities(activeNetwork)
                    val isConnected = isNetworkValidated(capabilities)
                    updateConnectionStatus(isConnected)

                    connectivityManager?.registerNetworkCallback(filter, this@NetworkManager)
                } catch (e: Exception) {
                    Log.e(LOG_TAG, "Ошибка при регистрации networkCallback: ${e.message}")
                }
            }
        }
    }

    fun stopMonitoring() {
        if (isRegistered.compareAndSet(true, false)) {
            // Cancelling also stops a job still waiting for init(). An unregister that fails is
            // only logged.
            networkJob?.cancel()
            try {
                connectivityManager?.unregisterNetworkCallback(this)
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Ошибка при удалении networkCallback: ${e.message}")
            }
        }
    }

    fun isConnected(): Boolean? = isConnected

    override fun onAvailable(network: Network) {
        Log.v(LOG_TAG, "Сеть доступна")
    }

    override fun onUnavailable() {
        Log.v(LOG_TAG, "Сеть потеряна")
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        // Only updates for the active network, or updates while no network is active, change the
        // status. For example, a Wi-Fi update arriving while cellular is active is ignored.
        if (connectivityManager?.run {
            // если проверяется текущая или новая сеть
            network == activeNetwork || activeNetwork == null
        } == true) {
            updateConnectionStatus(isNetworkValidated(networkCapabilities))
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
        // Only a block turns the status off. Unblocking restores true only through a later
        // capabilities update.
        if (network == connectivityManager?.activeNetwork) {
            if (blocked) {
                updateConnectionStatus(false)
            }
        }
    }

    override fun onLost(network: Network) {
        // The status is read again from the active network, so losing another network changes
        // nothing.
        val activeNetwork = connectivityManager?.activeNetwork
        updateConnectionStatus(isNetworkValidated(connectivityManager?.getNetworkCapabilities(activeNetwork)))
    }

    private fun buildInternetAvailabilityFilter(): NetworkRequest {
        // Matches networks that have internet capability on either Wi-Fi or cellular transport.
        return NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
    }

    private fun updateConnectionStatus(newState: Boolean) {
        // For example, true followed by true again logs and notifies only once.
        if (isConnected == null || isConnected != newState) {
            Log.v(LOG_TAG, "Состояние сети обновлено: $newState")
            isConnected = newState

            if (isConnected!!) {
                NetworkConnection.onAvailable();
            } else {
                NetworkConnection.onUnavailable();
            }
        }
    }

    private fun isNetworkValidated(capabilities: NetworkCapabilities?): Boolean {
        // Both capabilities are needed. Null capabilities, as when there is no active network,
        // give false.
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }
}
