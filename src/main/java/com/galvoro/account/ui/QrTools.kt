/*
 * Converts between text and QR codes with ZXing. encode draws a string as a two-colour ARGB bitmap
 * suited to light or dark themes. decode reads a QR payload from one 8-bit luminance plane, such
 * as a camera frame's Y plane. Both return null instead of throwing when any step fails. A single
 * configured reader is shared across decode calls.
 */
package com.galvoro.account.ui

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer
import kotlin.math.min

object QrTools {
    /**
     * Restricted to QR codes, using the slower, more thorough search and UTF-8 text.
     */
    private val reader = MultiFormatReader().apply {
        setHints(
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
                DecodeHintType.TRY_HARDER to true,
                DecodeHintType.CHARACTER_SET to "UTF-8"
            )
        )
    }

    fun encode(text: String, size: Int = 720, dark: Boolean = false): Bitmap? = runCatching {
        val m = QRCodeWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            size,
            size,
            mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8")
        )
        // Width and height are taken from the returned matrix rather than from size.
        val n = m.width
        val pixels = IntArray(n * m.height)
        val fg = if (dark) Color.WHITE else Color.parseColor("#111111")
        val bg = if (dark) Color.parseColor("#1C1C1E") else Color.WHITE
        for (i in 0 until m.height) for (j in 0 until n) {
            // m[j, i] takes x then y, so j is the column and i the row, and set modules get the
            // foreground colour.
            pixels[i * n + j] = if (m[j, i]) fg else bg
        }
        Bitmap.createBitmap(pixels, n, m.height, Bitmap.Config.ARGB_8888)
    }.getOrNull()

    fun decode(w: Int, h: Int, buf: ByteBuffer, rowStride: Int, pixelStride: Int): String? = runCatching {
        val pixels = ByteArray(w * h)
        // A tightly packed plane can be copied in a single read.
        if (pixelStride == 1 && rowStride == w) {
            buf.get(pixels)
        } else {
            // Copy row by row, dropping the padding at the end of each row.
            val row = ByteArray(rowStride)
            buf.rewind()
            var o = 0
            repeat(h) {
                // The final row may lack trailing padding, so only the remaining bytes are read,
                // and min(w, len) keeps a short row in bounds.
                val len = min(rowStride, buf.remaining())
                buf[row, 0, len]
                System.arraycopy(row, 0, pixels, o, min(w, len))
                o += w
            }
        }
        val src = PlanarYUVLuminanceSource(pixels, w, h, 0, 0, w, h, false)
        val bm = BinaryBitmap(HybridBinarizer(src))
        // reset runs only after a successful decode. If no code is found, the exception ends in
        // null through getOrNull.
        reader.decodeWithState(bm).text.also { reader.reset() }
    }.getOrNull()
}
