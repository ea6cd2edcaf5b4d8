/*
 * Covers the 扫码 tab of MainActivity, where a signed-in user confirms another device's login,
 * against the PassportRule passport on a 320dp-wide screen. Tickets are typed in by hand as a link
 * or a bare value, shown in a dialog with the client and user, and confirmed or cancelled at the
 * passport. The camera test grants the permission through Robolectric shadows. It then calls
 * qrAnalyzer directly on an ImageProxy built with reflection proxies over a padded luminance
 * buffer.
 */
package com.galvoro.account

import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.camera.core.ImageProxy
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.galvoro.account.ui.QrTools
import com.galvoro.account.ui.qrAnalyzer
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// At over 320dp Robolectric never idles with a text field in a Dialog (robolectric#8460).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class ScanTest {
    private val server = PassportRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    private val passport get() = server.passport

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    private fun openScanTab() {
        compose.logIn()
        compose.click("扫码")
        compose.waitForText("扫描网页端二维码，确认他人登录")
    }

    /**
     * onNode expects exactly one text field, the one in the manual-input dialog.
     */
    private fun enter(text: String) {
        compose.click("手动输入")
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.click("继续")
    }

    @Test
    fun typedTicketConfirmsOrCancelsAtPassport() {
        openScanTab()
        val t = passport.startTicket("galvoro-android")
        // A whole link is accepted, and the ticket is read from its ticket parameter.
        enter("https://web.invalid/qr?ticket=$t&from=web")
        compose.waitForText("即将在「Galvoro 账号」上登录")
        listOf("Ada", "ID 10001").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNode(hasText("确认登录") and hasClickAction()).performClick()
        compose.waitForText("已确认登录")
        assertEquals("confirmed", passport.ticketStatus(t))
        passport.completeTicket(t, "galvoro-android")

        val t2 = passport.startTicket("galvoro-android")
        enter(t2)
        compose.click("取消")
        compose.waitGone("确认登录")
        // Cancel closes the dialog, and the passport's cancelled status is polled.
        compose.waitUntil(5_000) { passport.ticketStatus(t2) == "cancelled" }
    }

    @Test
    fun refusedInputShowsNoDialog() {
        openScanTab()
        // Blank input, text that is not a ticket and an unknown ticket each toast without opening
        // the confirm dialog.
        enter(" ")
        compose.waitForText("请输入票据内容")
        enter("hello")
        compose.waitForText("这不是有效的 Galvoro 登录二维码")
        enter("qr_unknown")
        compose.waitForText("票据无效或已过期")
        compose.onNodeWithText("确认登录").assertDoesNotExist()
    }

    @Test
    fun cameraGateAsksUnboundCameraLeavesTabUsableAndAnalyzerDecodes() {
        openScanTab()
        compose.click("允许使用相机")
        // The recorded request keeps the request code, so the result below answers that same
        // request.
        val asked = shadowOf(compose.activity).lastRequestedPermission
        assertArrayEquals(arrayOf(CAMERA), asked.requestedPermissions)
        shadowOf(compose.activity.application).grantPermissions(CAMERA)
        compose.runOnUiThread {
            // The grant is made in the shadow first, then the result is delivered by hand, which
            // removes the camera gate.
            compose.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
        }
        compose.waitGone("扫码需要使用相机")
        // No camera device under Robolectric: binding fails, the tab stays usable.
        compose.click("手动输入")
        compose.waitForText("输入登录票据")

        // The analyzer decodes a padded luminance frame of a QR code and closes it.
        val ticket = passport.startTicket("galvoro-android")
        val bmp = QrTools.encode(ticket, size = 300)!!
        val (w, h, stride) = Triple(bmp.width, bmp.height, bmp.width + 16)
        // Like luma in QrLoginTest, the last row holds only its w bytes.
        val y = ByteBuffer.allocate(stride * (h - 1) + w)
        // The low byte of each black or white pixel serves as luminance, e.g. 0xFFFFFFFF and 0xFF
        // = 255.
        for (r in 0 until h) for (c in 0 until w) y.put(r * stride + c, (bmp.getPixel(c, r) and 0xFF).toByte())
        val plane = proxy(ImageProxy.PlaneProxy::class.java, mapOf("getBuffer" to y, "getRowStride" to stride, "getPixelStride" to 1))
        var closed = false
        // The frame's close method sets closed, so the test can check that analyze closed the
        // frame.
        val frame = proxy(ImageProxy::class.java, mapOf("getWidth" to w, "getHeight" to h, "getPlanes" to arrayOf(plane))) { closed = true }
        var code: String? = null
        // analyze must report the decoded ticket through the callback and close the frame.
        qrAnalyzer { code = it }.analyze(frame)
        assertEquals(ticket, code)
        assertTrue(closed)
    }

    @Test
    fun qrLoginOfThisDeviceOpensAndBackReturns() {
        openScanTab()
        // The entry may be below the visible area, so it is scrolled into view before the tap.
        compose.onNodeWithText("用二维码登录本机").performScrollTo().performClick()
        compose.waitForText("请使用另一台已登录的设备扫码")
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("扫描网页端二维码，确认他人登录")
    }

    private fun <T> proxy(type: Class<T>, answers: Map<String, Any>, onClose: () -> Unit = {}): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, _ ->
            if (m.name == "close") onClose()
            // Each method answers by name from the map, and a name that is not listed gets null.
            answers[m.name]
        })
}
