package com.galvoro.account

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import com.galvoro.account.data.Vault

/**
 * Unlike AuthorizeActivity, this reads nothing from its Intent and always hosts AppRoot.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Application also initializes the Vault.
        Vault.init(this)
        enableEdgeToEdge()
        setContent {
            // Provide this activity as the navigation event dispatcher owner and host the app.
            CompositionLocalProvider(LocalNavigationEventDispatcherOwner provides this) {
                AppRoot()
            }
        }
    }
}
