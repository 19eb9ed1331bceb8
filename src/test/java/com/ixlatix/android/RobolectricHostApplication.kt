package com.ixlatix.android

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.startup.InitializationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.nearby.NearbyMedium
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.ixlatix.stubs.keystore.AndroidKeyStoreProvider
import java.io.File
import java.lang.reflect.Modifier
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The application Robolectric creates for every run (robolectric.properties): it does what Android does
 * before Application.onCreate and gives each test a fresh device, then runs IxlaTixApplication's own onCreate.
 */
class RobolectricHostApplication : IxlaTixApplication() {
    override fun onCreate() {
        AndroidKeyStoreProvider.install()
        AndroidKeyStoreProvider.keys.clear()
        NearbyMedium.reset()
        forgetDataStores()
        // Static singletons outlive a test: a new test WorkManager (in-memory, synchronous; driven with
        // WorkManagerTestInitHelper.getTestDriver) and a new FirebaseApp. The test WorkManager comes first,
        // so androidx.startup's WorkManagerInitializer leaves it in place.
        WorkManagerTestInitHelper.initializeTestWorkManager(this)
        FirebaseApp.clearInstancesForTest()
        // A device with internet: Robolectric's default network lacks the capability.
        val connectivity = getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        // The manifest's content providers, which Android starts before Application.onCreate.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "$packageName.androidx-startup")
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "$packageName.firebaseinitprovider")
        super.onCreate()
    }

    /**
     * `by preferencesDataStore` keeps its DataStore in a static delegate of the file's class, bound to the
     * first test's data dir and cache: drop it, so each test reads its own.
     */
    private fun forgetDataStores() {
        val root = File(javaClass.classLoader!!.getResource("com/ixlatix/android/IxlaTixApplication.class")!!.toURI()).parentFile
        root.walk().filter { it.name.endsWith("Kt.class") }.forEach { file ->
            val name = "com.ixlatix.android." + file.relativeTo(root).path.removeSuffix(".class").replace(File.separatorChar, '.')
            Class.forName(name, false, javaClass.classLoader).declaredFields
                .filter { Modifier.isStatic(it.modifiers) && it.name.endsWith("\$delegate") }
                .forEach { field ->
                    val delegate = field.apply { isAccessible = true }.get(null) ?: return@forEach
                    if (delegate.javaClass.name == "androidx.datastore.preferences.PreferenceDataStoreSingletonDelegate") {
                        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
                    }
                }
        }
    }
}
