package com.galvoro.account

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthorizeTest {
    private val server = PassportRule()
    private val compose = createEmptyComposeRule() as ComposeRule
    private val passport get() = server.passport

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /**
     * Registers the notes client and starts a fresh ticket asking for the openid and email scopes.
     */
    private fun ticket() = passport.run { addClient("notes", "notes-secret", "Notes"); startTicket("notes", listOf("openid", "email")) }

    private fun launch(link: String, extras: Intent.() -> Unit = {}): ActivityScenario<AuthorizeActivity> {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
            .setClassName(ApplicationProvider.getApplicationContext(), AuthorizeActivity::class.java.name)
        // launchActivityForResult lets assertResult read the result code and data once the
        // activity finishes.
        return ActivityScenario.launchActivityForResult(intent.apply(extras))
    }

    /** [extras]: the returned status, state and ticket. */
    private fun ActivityScenario<*>.assertResult(code: Int, vararg extras: String?) {
        assertEquals(code, result.resultCode)
        // Compares in the order status, state, ticket; a missing extra compares as null.
        assertEquals(extras.toList(), listOf("status", "state", "ticket").map { result.resultData.getStringExtra(it) })
    }

    private fun logInInline() {
        compose.waitForText("请先登录「我的沫芮」")
        compose.typeFields(EMAIL, PASSWORD)
        compose.click("登录")
    }

    @Test
    fun signedOutLogsInInlineThenAllows() {
        val t = ticket()
        launch("galvoro://authorize?ticket=$t&state=s1").use { scenario ->
            compose.click("登录")
            compose.waitForText("请输入账号和密码")
            logInInline()
            compose.waitForText("你的账号标识、邮箱")
            listOf("Notes", "Ada", "获取你的账号标识", "获取你的邮箱地址").forEach { compose.onNodeWithText(it).assertExists() }
            // The 允许 button may lie below the visible area, so it is scrolled into view before the
            // click.
            compose.onNodeWithText("允许").performScrollTo().performClick()
            compose.waitForText("已确认登录")
            assertEquals("confirmed", passport.ticketStatus(t))
            compose.click("返回应用")
            scenario.assertResult(Activity.RESULT_OK, "approved", "s1", t)
        }
    }

    @Test
    fun closeCancelsAndBadTicketsFail() {
        // t1 goes in the link and t2 in the extras, so the result shows which source was used.
        val (t1, t2) = ticket() to ticket()
        // The "ticket" extra comes before the link's "qr".
        launch("galvoro://authorize?qr=$t1") { putExtra("ticket", t2); putExtra("state", "s2") }.use { scenario ->
            logInInline()
            compose.waitForText("你的账号标识、邮箱")
            compose.click("关闭")
            scenario.assertResult(Activity.RESULT_CANCELED, "cancelled", "s2", t2)
            // The passport may record the cancellation after the result is set, so its status is
            // polled.
            compose.waitUntil(5_000) { passport.ticketStatus(t2) == "cancelled" }
            assertEquals("waiting", passport.ticketStatus(t1))
        }
        // Opening t1 again reaches the consent screen without logging in again, and the passport
        // marks t1 scanned.
        launch("galvoro://authorize?qr=$t1").use {
            compose.waitForText("你的账号标识、邮箱")
            assertEquals("scanned", passport.ticketStatus(t1))
        }
        // A link with no ticket shows the missing-parameter message, and an unknown ticket shows
        // the invalid-ticket error page.
        launch("galvoro://authorize?state=s3").use {
            compose.waitForText("缺少票据参数（ticket）")
        }
        launch("galvoro://authorize?ticket=qr_unknown").use {
            compose.waitForText("票据无效或已过期")
            compose.onNodeWithText("无法完成登录").assertExists()
        }
    }
}
