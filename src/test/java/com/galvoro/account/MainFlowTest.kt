/*
 * Exercises the signed-in screens of MainActivity against the PassportRule passport: the account
 * tab's rows and editors, back navigation, and the security tab's device, grant and platform
 * lists. Each test logs in, waits for an enabled Button-role node as a sign that loading is over,
 * then acts through the UI. It checks both the screen and what the passport stores for the
 * account, its tokens and its tickets. Helpers type into fields by position, confirm dialogs by
 * content description and answer the avatar picker through Robolectric's activity shadow. ended
 * tells whether the passport still accepts a token.
 */
package com.galvoro.account

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat.PNG
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.ByteArrayOutputStream
import com.galvoro.account.data.Vault
import com.galvoro.account.passport.Refused
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The 账号 tab with its editors (issue 5) and the 安全 tab (issue 6), against the passport stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainFlowTest {
    private val server = PassportRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(server).around(compose)
    private val stand get() = server.passport

    /** The 账号 header's refresh button, disabled while busy. */
    private val refresh = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button) and isEnabled()

    /** Logs in and waits for the login's loading (profile, then the security lists) to end. */
    private fun logIn() {
        compose.logIn()
        compose.waitUntil(10_000) { compose.onAllNodes(refresh).fetchSemanticsNodes().isNotEmpty() }
    }
    /**
     * With sub set, nodes whose text contains [text] are counted as well, not only exact matches.
     */
    private fun count(text: String, sub: Boolean = false) = compose.onAllNodesWithText(text, sub).fetchSemanticsNodes().size
    /**
     * i indexes text fields in screen order, so it follows the layout of the editor that is open.
     */
    private fun type(i: Int, s: String) = compose.onAllNodes(hasSetTextAction())[i].performTextReplacement(s)
    /**
     * In the email editor index 0 is the old email's send button and index 1 the new one's, as the
     * test below shows.
     */
    private fun send(i: Int) = compose.onAllNodesWithText("发送")[i].performClick()
    private fun confirm(toast: String) {
        // 确定 is found by content description rather than by text.
        compose.onNodeWithContentDescription("确定").performClick()
        compose.waitForText(toast)
    }
    /** Logs in, taps the 账号 tab's [row] and waits for [then]. */
    private fun tap(row: String, then: String) {
        logIn()
        compose.click(row)
        compose.waitForText(then)
    }
    private fun pick(uri: Uri) {
        compose.onNodeWithContentDescription("更换头像").performClick()
        val a = shadowOf(compose.activity)
        // The next activity the shadow saw started for a result is answered with RESULT_OK and the
        // uri, on the idle UI thread, as a real picker would answer.
        compose.runOnIdle { a.receiveResult(a.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    /** Opens the 安全 tab and waits for [wait] and for its load to end. */
    private fun open(wait: String) {
        compose.click("安全")
        listOf(wait, "登录设备、授权应用与登录平台").forEach { compose.waitForText(it) }
    }
    /** Taps [button] on the first item offering it, checks the question, confirms and waits for [then]. */
    private fun act(button: String, question: String, then: String) {
        compose.onAllNodesWithText(button)[0].performScrollTo().performClick()
        compose.waitForText(question, substring = true)
        compose.onNode(hasText(button) and hasAnyAncestor(isDialog())).performClick()
        compose.waitForText(then)
    }
    /** Whether the stand-in no longer knows [token] (a live one gets as far as the ticket check). */
    private fun ended(token: String) = (runCatching { stand.scan(token, "") }.exceptionOrNull() as Refused).code == 401

    @Test
    fun profileShowsStandInDataAndRefreshReloads() {
        logIn()
        // Each text is counted once, except Ada, which shows twice.
        assertEquals(listOf(1, 1, 1, 1, 1, 2), listOf("@ada", EMAIL, "ada", "MyGalvoro-Android/1.0 (Android)", "本机", "Ada").map(::count))
        val time = Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")
        // Counts nodes whose first text fully matches a digits-only date and time such as
        // 2024-01-02 03:04:05; exactly two are shown.
        compose.onAllNodes(SemanticsMatcher("time") { time.matches(it.config.getOrNull(SemanticsProperties.Text)?.first() ?: "") }).assertCountEquals(2)
        // The nickname changed on the passport shows only after the refresh button reloads the
        // profile.
        stand.account(EMAIL)!!.nickname = "Bea"
        compose.onNode(refresh).performClick()
        compose.waitForText("Bea")
    }

    @Test
    fun userNameRowCopiesIt() {
        tap("用户名", "用户名已复制")
        // Tapping the row puts the user name ada on the system clipboard.
        assertEquals("ada", compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun pickedAvatarIsUploadedAndShownAndUnreadableOneToasts() {
        logIn()
        // No stream is registered for this uri, so reading it fails and the upload-failed toast
        // appears.
        pick(Uri.parse("content://pics/none"))
        compose.waitForText("头像上传失败：", substring = true)
        val uri = Uri.parse("content://pics/a.png")
        // A 2x2 bitmap compressed to PNG gives the resolver real image bytes to upload.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(PNG, 100, it) }
        shadowOf(compose.activity.contentResolver).registerInputStream(uri, png.toByteArray().inputStream())
        pick(uri)
        compose.waitForText("头像已更新")
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("头像").fetchSemanticsNodes().isNotEmpty() }
        // assertEquals(true, …) also fails when the avatar is null, not only when its URL lacks
        // the passport's baseUrl prefix.
        assertEquals(true, stand.account(EMAIL)!!.avatar?.startsWith(stand.baseUrl))
    }

    @Test
    fun nicknameEditorRefusesBlankThenSaves() {
        tap("昵称", "修改昵称")
        compose.onNode(hasSetTextAction() and hasText("Ada")).assertExists()
        // A single space is refused by the blank check.
        type(0, " ")
        confirm("昵称不能为空")
        type(0, "Bea")
        confirm("昵称已更新")
        compose.waitGone("修改昵称")
        // After saving, Bea shows in two places and the passport stores it.
        assertEquals(listOf(2, "Bea"), listOf(count("Bea"), stand.account(EMAIL)!!.nickname))
    }

    @Test
    fun emailEditorChecksInOrderSendsBothCodesAndChangesEmail() {
        val new = "bea@example.com"
        tap("邮箱", "更换邮箱")
        // Confirming the empty editor fails the first rule, the old-email code.
        confirm("请输入旧邮箱验证码")
        send(1)
        compose.waitForText("请先填写新邮箱")
        send(0)
        compose.waitForText("验证码已发送至旧邮箱")
        // Once the old code is sent its button is gone, leaving one; after the new code none are
        // left.
        assertEquals(1, count("发送"))
        type(0, stand.lastCode(EMAIL, "verify_email")!!)
        confirm("请输入正确的新邮箱")
        type(1, new)
        confirm("请输入新邮箱验证码")
        send(0)
        compose.waitForText("验证码已发送至新邮箱")
        assertEquals(0, count("发送"))
        val code = stand.lastCode(new, "change_email")!!
        // The code plus one, wrapped at 1,000,000 and zero-padded to six digits, e.g. 999999
        // becomes 000000, is sure to be wrong.
        type(2, "%06d".format((code.toInt() + 1) % 1_000_000))
        confirm("新邮箱验证码错误或已过期")
        type(2, code)
        confirm("邮箱已更新")
        compose.waitGone("更换邮箱")
        // The new address is shown once, and the passport finds the account under it.
        assertEquals(listOf(1, new), listOf(count(new), stand.account(new)?.email))
    }

    @Test
    fun passwordEditorChecksInOrderAndResetsWithCodeToAccountEmail() {
        tap("修改密码", "验证码将发送到 $EMAIL")
        confirm("请输入 6 位验证码")
        send(0)
        compose.waitForText("验证码已发送")
        type(0, stand.lastCode(EMAIL, "reset_password")!!)
        // Short12 has 7 characters, one below the 8–20 range.
        type(1, "Short12")
        confirm("密码长度需为 8-20 位")
        type(1, "Newpass123")
        type(2, "Newpass124")
        confirm("两次输入的密码不一致")
        type(2, "Newpass123")
        confirm("密码已重置，请使用新密码登录")
        compose.waitGone("验证码将发送到 $EMAIL")
        assertEquals("Newpass123", stand.account(EMAIL)!!.password)
    }

    @Test
    fun backClosesEditorThenReturnsFromOtherTab() {
        // Back goes through the activity's onBackPressedDispatcher on the UI thread.
        val back = { compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() } }
        tap("昵称", "修改昵称")
        back()
        compose.waitGone("修改昵称")
        compose.click("安全")
        compose.waitForText("登录设备")
        // Back from the security tab returns to the account tab instead of leaving the app.
        back()
        compose.waitGone("登录设备")
        assertEquals(1, count("账号资料与会话"))
    }

    @Test
    fun devicesListedAndOtherThenCurrentLoggedOut() {
        logIn()
        // A second session of the same account under the device name Other phone.
        val other = stand.loginAs(EMAIL, PASSWORD, "Other phone")
        val mine = Vault.get("session.access")!!
        open("Other phone")
        // both sessions' app name, plus the platform of the same name
        assertEquals(listOf(1, 1, 3, 2, 2), listOf("MyGalvoro-Android/1.0 (Android)", "当前设备", "Galvoro 账号", "127.0.0.1 · 本机", "下线").map(::count))
        // Each of the two sessions shows one 登录于 line.
        assertEquals(2, count("登录于 ", true))
        // The first 下线 button belongs to Other phone, as the question asked checks.
        act("下线", "确定让「Other phone」下线？", "已下线该设备")
        // Other phone is now marked 已下线, leaving only the current device's 下线 button.
        assertEquals(listOf(1, 1), listOf("已下线", "下线").map(::count))
        // Only the other session's token is refused; this device's token still works.
        assertTrue(ended(other.accessToken) && !ended(mine))
        // Logging out the current device ends on the login screen and ends its token at the
        // passport.
        act("下线", "确定让「MyGalvoro-Android/1.0 (Android)」下线？", "登 录")
        assertTrue(ended(mine))
    }

    @Test
    fun confirmedGrantListedAndRevoked() {
        stand.addClient("notes", "s", "Notes")
        logIn()
        val t = stand.startTicket("notes", listOf("openid", "email"))
        // Scanning and confirming with the app's own token gives the account a grant for Notes.
        Vault.get("session.access")!!.let { stand.scan(it, t); stand.confirm(it, t) }
        open("Notes")
        // The granted scopes are joined by 、.
        assertEquals(listOf(1, 1), listOf("openid、email", "撤销").map(::count))
        assertEquals(1, count("授权于 ", true))
        act("撤销", "撤销后「Notes」", "已撤销授权")
        compose.waitForText("暂无授权应用")
        assertEquals(0, count("Notes"))
    }

    @Test
    fun otherPlatformListedAndLoggedOut() {
        // Type platform puts the Web client in the platform list.
        stand.addClient("web", "s", "Web", type = "platform")
        val web = stand.loginAs(EMAIL, PASSWORD, "Browser", "web")
        logIn()
        open("Web")
        // Two entries read online with one session each, and only Web offers 退出.
        assertEquals(listOf(1, 1, 2), listOf("当前应用", "退出", "在线 · 在线会话 1").map(::count))
        act("退出", "「Web」", "已退出「Web」")
        // After logging Web out, it shows offline with no sessions and its device is marked 已下线.
        compose.waitForText("离线 · 在线会话 0")
        compose.waitForText("已下线")
        assertTrue(ended(web.accessToken))
    }

    @Test
    fun failingListShowsEmptyOthersStayAndRefreshReloads() {
        logIn()
        // Only the devices request fails: that list shows as empty while the platform list still
        // loads, which open waits for.
        stand.failing += "/api/direct/devices"
        open("当前应用")
        assertEquals(1, count("暂无登录设备"))
        stand.failing.clear()
        // With failing cleared, the 刷新 button reloads the lists and the current device appears.
        compose.onNodeWithContentDescription("刷新").performClick()
        compose.waitForText("当前设备")
    }
}
