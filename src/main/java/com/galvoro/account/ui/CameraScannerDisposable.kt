/*
 * Releases the camera and the worker executor when the Compose effect that created them is
 * disposed.
 */
package com.galvoro.account.ui

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

internal class CameraScannerDisposable(
    private val providerRef: Ref.ObjectRef<ProcessCameraProvider?>,
    private val executor: ExecutorService
) : DisposableEffectResult {
    override fun dispose() {
        // The reference may still hold null, which skips unbinding, and runCatching keeps any
        // failure here from blocking executor shutdown.
        runCatching { providerRef.element?.unbindAll() }
        runCatching { executor.shutdown() }
    }
}
