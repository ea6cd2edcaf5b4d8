/*
 * Loads a picked image URI fully into memory and passes it to the state's avatar upload.
 */
package com.galvoro.account.ui

import android.content.Context
import android.net.Uri

internal fun uploadAvatarFromUri(context: Context, uri: Uri, state: AppState) {
    runCatching {
        // A null stream throws here and ends in the failure toast.
        val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
        val name = queryFileName(context, uri) ?: "avatar.png"
        val mimeType = context.contentResolver.getType(uri) ?: "image/png"
        state.uploadAvatar(bytes, name, mimeType) {}
    }.onFailure {
        state.toast("头像上传失败：${it.message}")
    }
}
