/*
 * Holds two composable lambdas as object fields, so each is one shared instance. One hosts
 * AppRoot, the other shows a 24 dp loading indicator in a column scope.
 */
package com.galvoro.account

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.galvoro.account.ui.MiuixLoading

/** Non-capturing composable lambdas used by MainActivity.kt. */
object ComposableSingletonsMainActivityKt {

    val appRootContent: @Composable () -> Unit = @Composable {
        AppRoot()
    }

    val loadingIndicator: @Composable ColumnScope.() -> Unit = @Composable {
        MiuixLoading(size = 24.dp)
    }
}
