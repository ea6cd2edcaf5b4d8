package com.galvoro.account

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsProperties.BackgroundColor
import androidx.compose.ui.test.SemanticsMatcher.Companion.keyIsDefined
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.galvoro.account.data.AppLog
import com.galvoro.account.data.CrashReporter
import com.galvoro.account.data.Vault
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Issue 8: the 设置 tab, the run log and the crash report. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val server = PassportRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The server rule is the outer one, so its before() runs and sets the base URL before the
     * compose rule launches MainActivity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun settings() { compose.logIn(); compose.click("设置"); compose.waitForText("外观") }
    /**
     * recreate() rebuilds the activity in the same process, so anything the app did not store
     * outside the activity is lost.
     */
    private fun relaunch() = compose.activityRule.scenario.recreate()
    private fun clip() = compose.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
    /**
     * Each call takes one intent off Robolectric's started-activity record, so repeated calls see
     * successive intents; with none recorded the callers fail on null.
     */
    private fun started() = shadowOf(compose.activity).nextStartedActivity
    /**
     * The started intent carries the mail intent in EXTRA_INTENT, and the typed getParcelableExtra
     * overload needs API 33 or later.
     */
    private fun mailText() = started().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.run {
        assertEquals(Intent.ACTION_SENDTO to "mailto:feedback@mail.example", action to dataString)
        getStringExtra(Intent.EXTRA_TEXT)!!
    }
    /**
     * Takes the first node exposing BackgroundColor and calls its value to get the colour;
     * luminance runs from 0 for black to 1 for white, so anything below 0.5 counts as dark.
     */
    private fun dark() = compose.onAllNodes(keyIsDefined(BackgroundColor)).onFirst()
        .fetchSemanticsNode().config[BackgroundColor]().luminance() < 0.5f

    @Test
    fun pickedThemeSwitchesTheColoursAndIsKeptForTheNextLaunch() {
        settings()
        assertFalse(dark())
        tap("主题")
        compose.click("深色")
        // The theme change recomposes asynchronously, so this polls until the check passes instead
        // of asserting at once.
        compose.waitUntil { dark() }
        assertEquals("dark", Vault.get("ui.theme"))
        relaunch()
        // There is no logIn here: the session must have survived the relaunch for the tab bar to
        // appear.
        compose.click("设置")
        compose.waitForText("深色")
        assertTrue(dark())
    }

    @Test
    fun clearingLocalDataDropsTheSession() {
        settings()
        tap("清除本地数据")
        compose.click("清除")
        compose.waitForText("本地数据已清除")
        // The login screen's button shows up again once the session is gone.
        compose.waitForText("登 录")
        assertNull(Vault.get("session.access"))
    }

    @Test
    fun serviceRowsStartViewIntents() {
        settings()
        for ((row, host) in listOf("账号中心" to "passport.acme.example", "开发者文档" to "docs.acme.example")) {
            tap(row)
            started().run { assertEquals(Intent.ACTION_VIEW to host, action to data!!.host) }
        }
    }

    @Test
    fun tenthTapOnAboutOpensTheRunLogWhichCopiesSendsAndClears() {
        settings()
        // Worked count: taps 1 to 5 show no hint, tap 6 shows "4 more", tap 9 shows "1 more" and
        // tap 10 opens the log.
        repeat(5) { tap("我的艾可") }
        compose.onAllNodesWithText("再点击", substring = true).assertCountEquals(0)
        tap("我的艾可")
        compose.waitForText("再点击 4 次打开运行日志")
        repeat(3) { tap("我的艾可") }
        compose.waitForText("再点击 1 次打开运行日志")
        tap("我的艾可")
        // The log already holds the login request made by settings().
        compose.waitForText("POST /api/direct/login → ok", substring = true)
        compose.click("复制")
        assertEquals("日志已复制", ShadowToast.getTextOfLatestToast())
        val text = clip()
        assertTrue(text.startsWith("我的沫芮 1.6.2 (14)\n设备：") && "GET /api/direct/me → ok" in text)
        // The copied log must contain neither the test password nor the stored access token.
        assertFalse(PASSWORD in text || Vault.get("session.access")!! in text)
        compose.click("发送")
        assertTrue("POST /api/direct/login" in mailText())
        compose.click("清空日志")
        compose.waitForText("（暂无记录）")
        assertEquals("已清空", ShadowToast.getTextOfLatestToast())
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitGone("运行日志")
    }

    @Test
    fun uncaughtCrashIsReportedOnceOnTheNextLaunch() {
        compose.waitForText("登 录")
        // join() waits for the thread to finish, so the crash is recorded before pending() reads
        // it.
        Thread { throw IllegalStateException("test crash") }.apply { start(); join() } // reaches GalvoroApp's handler
        val report = CrashReporter.pending(compose.activity)!!
        assertTrue("IllegalStateException: test crash" in report)
        relaunch()
        compose.waitForText("上次运行崩溃了")
        compose.waitForText(report)
        compose.click("复制错误信息")
        compose.waitForText("已复制，请发送到 feedback@mail.example")
        compose.click("发送邮件到 feedback@mail.example")
        assertEquals(report to report, clip() to mailText())
        compose.click("关闭并继续使用")
        compose.waitForText("登 录")
        // Closing the dialog removes the pending report, so the second relaunch below shows no
        // crash dialog.
        assertNull(CrashReporter.pending(compose.activity))
        relaunch()
        compose.waitForText("登 录")
        compose.onAllNodesWithText("上次运行崩溃了").assertCountEquals(0)
    }
}

class AppLogTest {
    @Test
    fun keepsTheNewest400Lines() {
        // Clearing first keeps lines from earlier tests out of the count.
        AppLog.clear()
        repeat(405) { AppLog.log("T", "line $it") }
        val lines = AppLog.snapshot().map { it.substringAfter("[T]  ") }
        assertEquals(Triple(400, "line 5", "line 404"), Triple(lines.size, lines.first(), lines.last()))
    }
}
