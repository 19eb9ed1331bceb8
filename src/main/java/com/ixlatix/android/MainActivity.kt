/*
 * Hosts the Compose UI inside the app theme. It builds MainViewModel from the application's
 * container, so the view model shares the repository, stores and mesh controller that the rest of
 * the process uses.
 */
package com.ixlatix.android

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixlatix.android.ui.MainViewModel
import com.ixlatix.android.ui.NoirApp
import com.ixlatix.android.ui.theme.IxlaTixTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is enabled before setContent, so the first composed frame already lays out
        // behind the system bars.
        enableEdgeToEdge()
        setContent {
            IxlaTixTheme {
                // viewModel() calls this factory only when no MainViewModel is stored for this
                // activity yet. After a rotation, the stored instance is returned and create is
                // not called again.
                val viewModel: MainViewModel = viewModel(
                    factory = object : ViewModelProvider.Factory {
                        // The cast to T holds only while this factory is requested for
                        // MainViewModel; any other modelClass would still receive a MainViewModel.
                        @Suppress("UNCHECKED_CAST")
                        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                            // This throws ClassCastException unless the manifest names
                            // IxlaTixApplication as the application class.
                            val application = this@MainActivity.application as IxlaTixApplication
                            return MainViewModel(
                                repository = application.appContainer.repository,
                                sessionStore = application.appContainer.sessionStore,
                                meshController = application.appContainer.meshController,
                                journeyLocationService = application.appContainer.journeyLocationService,
                                notificationPreferencesStore = application.appContainer.notificationPreferencesStore,
                                serverEndpointStore = application.appContainer.serverEndpointStore
                            ) as T
                        }
                    }
                )
                NoirApp(viewModel)
            }
        }
    }
}
