/*
 * Checks QR login on MainActivity against the PassportRule passport, with native graphics so the
 * rendered QR can be captured as pixels. luma turns a bitmap into a luminance buffer with strided
 * rows, the form QrTools.decode reads. One test round-trips encode and decode with tight and
 * padded rows. The others read the ticket from the screen and change its status on the passport
 * with another session's token.
 */
package com.galvoro.account

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import com.galvoro.account.ui.QrTools
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrLoginTest {
    private val server = PassportRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    private val passport get() = server.passport

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /** The bitmap's luminance, rows [stride] bytes apart (padding left 0); the last row holds only its pixels. */
    private fun luma(b: Bitmap, stride: Int = b.width): ByteBuffer {
        val w = b.width
        val px = IntArray(w * b.height).also { b.getPixels(it, 0, w, 0, 0, w, b.height) }
        // The buffer ends after the last row's pixels, so its size is stride * (h - 1) + w rather
        // than stride * h.
        val out = ByteArray(stride * (b.height - 1) + w)
        // Luminance is (R + 2G + B) / 4, e.g. white gives (255 + 510 + 255) / 4 = 255; pixel i
        // goes to row i / w at stride i / w * stride plus column i % w, so with w 100 and stride
        // 124, pixel 150 lands at 174.
        px.forEachIndexed { i, c -> out[i / w * stride + i % w] = (((c shr 16 and 255) + 2 * (c shr 8 and 255) + (c and 255)) / 4).toByte() }
        return ByteBuffer.wrap(out)
    }

    /** Waits for a QR on screen and decodes it. */
    private fun ticketOnScreen(): String {
        compose.waitForText("秒后过期", substring = true)
        val b = compose.onNodeWithContentDescription("登录二维码").captureToImage().asAndroidBitmap()
        return QrTools.decode(b.width, b.height, luma(b), b.width, 1)!!
    }

    @Test
    fun qrRoundTripWithTightAndPaddedRows() {
        val ticket = "qr_0123456789abcdef0123456789abcdef"
        val b = QrTools.encode(ticket)!!
        assertEquals(ticket, QrTools.decode(b.width, b.height, luma(b), b.width, 1))
        // 24 bytes of padding per row check that decode honours the row stride rather than the
        // width.
        assertEquals(ticket, QrTools.decode(b.width, b.height, luma(b, b.width + 24), b.width + 24, 1))
    }

    @Test
    fun otherPhoneScansAndConfirmsThenThisDeviceIsSignedIn() {
        compose.click("扫码登录")
        val ticket = ticketOnScreen()
        assertEquals("waiting", passport.ticketStatus(ticket))
        val phone = passport.loginAs(EMAIL, PASSWORD, "Other phone").accessToken
        passport.scan(phone, ticket)
        // The screen follows the ticket on the passport: scanned shows this message, and after
        // confirm the device signs in and the ticket becomes completed.
        compose.waitForText("已扫码，请在另一台设备上确认")
        passport.confirm(phone, ticket)
        compose.waitForText("账号资料与会话")
        compose.waitForText("Ada")
        assertEquals("completed", passport.ticketStatus(ticket))
    }

    @Test
    fun cancelledOrExpiredTicketFailsAndATapGetsANewOne() {
        compose.click("扫码登录")
        val first = ticketOnScreen()
        passport.cancel(passport.loginAs(EMAIL, PASSWORD, "Other phone").accessToken, first)
        compose.waitForText("已取消，点击刷新")
        // Tickets started from now on last three seconds, so the next one reaches the expired
        // state during the test.
        passport.ticketSeconds = 3
        compose.click("点击刷新")
        // The tap fetches a new ticket instead of showing the cancelled one.
        assertNotEquals(first, ticketOnScreen())
        compose.waitForText("二维码已过期，点击刷新")
        compose.click("点击刷新")
        compose.waitForText("秒后过期", substring = true)
    }
}
