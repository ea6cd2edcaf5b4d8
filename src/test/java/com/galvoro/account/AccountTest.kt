/*
 * Tests session handling in MainActivity against the passport that PassportRule serves. Tests log
 * in through the UI, recreate the activity, move the server's clock and token lifetime, and read
 * the server's recorded hits to see which requests each refresh sends. settle waits for an enabled
 * button and a given hit count. refresh taps that button and compares only the hits it added. call
 * drives ApiClient directly, so ApiException codes and messages can be checked without the UI.
 */
package com.galvoro.account

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import com.galvoro.account.data.AccountRepository
import com.galvoro.account.data.ApiClient
import com.galvoro.account.data.ApiException
import com.galvoro.account.data.Vault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Issue 3: log in, restore, refresh, log out and ApiClient's error paths, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val server = PassportRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The server is the outer rule, so the passport is up before the compose rule launches the
     * activity and stops only after the compose rule has finished.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)
    private val passport get() = server.passport
    /**
     * Matches clickable nodes with the Button role; onNode in refresh expects exactly one such
     * node on screen.
     */
    private val button = hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

    /**
     * Builds a fresh ApiClient on the activity and returns the ApiException the request must
     * throw, so callers can check its code and message.
     */
    private fun call(path: String, token: String? = null) =
        assertThrows(ApiException::class.java) { runBlocking { ApiClient(compose.activity).request(path, token = token) } }

    // Querying the nodes pumps the main looper, so the app's coroutines go on while this waits.
    private fun settle(hits: Int = 0) = compose.waitUntil(10_000) {
        // An enabled button shows the screen is no longer busy, and the hit count shows the
        // expected requests arrived; with the default of 0 only the first condition matters.
        compose.onAllNodes(button and isEnabled()).fetchSemanticsNodes().isNotEmpty() && passport.hits.size >= hits
    }

    private fun refresh(vararg calls: String) {
        // n marks where this refresh's hits begin: with 5 hits before and 3 expected calls, settle
        // waits for 8 and drop(5) keeps just the new three.
        val n = passport.hits.size
        compose.onNode(button).performClick()
        settle(n + calls.size)
        // The comparison is ordered, so an exchange before the profile call is told apart from one
        // after it.
        assertEquals(calls.toList(), passport.hits.drop(n))
    }

    @Test
    fun logInShowsTheUserAndAWrongPasswordStaysOnLogin() {
        compose.waitForText("登 录")
        compose.typeFields(EMAIL, "wrong")
        compose.click("登 录")
        compose.waitForText("账号或密码错误")
        // The second text field still holds the wrong password, so it is cleared before logIn is
        // called with an empty first value and the real password.
        compose.onAllNodes(hasSetTextAction())[1].performTextClearance()
        compose.logIn("", PASSWORD)
        compose.waitForText("@ada")
        compose.waitForText("Ada")
    }

    @Test
    fun storedSessionIsRestoredUnlessTheStandInForgotIt() {
        compose.logIn()
        // Recreating the activity starts it again from what Vault holds; the count below shows the
        // session came back without a second login request.
        compose.activityRule.scenario.recreate()
        compose.waitForText("@ada")
        assertEquals(1, passport.hits.count { it == "POST /api/direct/login" })
        // Once the passport forgets its sessions the stored tokens are refused, so the next start
        // falls back to login and the access token is removed from Vault.
        passport.forgetSessions()
        compose.activityRule.scenario.recreate()
        compose.waitForText("登 录")
        assertNull(Vault.get("session.access"))
    }

    @Test
    fun expiringTokensAreExchangedAndAFailedExchangeEndsTheSession() {
        compose.logIn()
        settle()
        passport.now = { System.currentTimeMillis() + 3 * 3600_000 } // the stored access token expired there
        passport.accessTokenSeconds = 60 // within TokenBundle.isExpiring's 120 s margin
        // The first refresh is refused at the later server time, then exchanged and retried; the
        // new 60 s tokens make the second refresh exchange before it asks for the profile.
        refresh("GET /api/direct/me", "POST /api/direct/exchange", "GET /api/direct/me")
        refresh("POST /api/direct/exchange", "GET /api/direct/me")
        passport.forgetSessions()
        // With sessions forgotten the exchange itself fails, which ends the session with a message
        // and returns to login.
        refresh("POST /api/direct/exchange")
        compose.waitForText("登录状态已失效，请重新登录")
        compose.waitForText("登 录")
    }

    @Test
    fun aCallCancelledWhileItsTokensAreExchangedKeepsTheSession() {
        compose.logIn()
        settle()
        // A separate repository restores the same stored session, so the test can cancel its call
        // directly.
        val repo = AccountRepository(compose.activity).apply { restoreSession() }
        val later = System.currentTimeMillis() + 3 * 3600_000 // the stored access token expired there
        lateinit var call: Job
        // The stand-in reads its clock while it answers the exchange: the caller is cancelled then.
        passport.now = { if (passport.hits.last() == "POST /api/direct/exchange") call.cancel(); later }
        // LAZY start keeps the coroutine from running before call is assigned, because the clock
        // lambda above calls call.cancel().
        call = CoroutineScope(Dispatchers.Default).launch(start = CoroutineStart.LAZY) { repo.fetchProfile() }
        runBlocking { call.join() }
        // The last two hits show the exchange was reached; the kept session and refresh token show
        // that cancelling mid-exchange does not end the session.
        assertEquals(listOf("GET /api/direct/me", "POST /api/direct/exchange"), passport.hits.takeLast(2))
        assertNotNull(repo.session)
        assertNotNull(Vault.get("session.refresh"))
    }

    @Test
    fun logOutEndsTheSessionAtTheStandInAndDropsTheTokens() {
        compose.logIn()
        settle()
        // The access token from before logout is kept to show afterwards that the passport now
        // refuses it with 401.
        val token = Vault.get("session.access")
        compose.click("设置")
        compose.click("退出登录")
        compose.click("退出")
        compose.waitForText("已退出登录")
        compose.waitForText("登 录")
        // The elvis operator makes the assertion fail if either token is still stored.
        assertNull(Vault.get("session.access") ?: Vault.get("session.refresh"))
        assertEquals(401, call("/api/direct/me", token).code)
    }

    @Test
    fun apiClientTurnsRefusalsAndNonJsonBodiesIntoApiException() {
        // An unknown path gives 404 with the server's own message; a path listed in failing gives
        // 500, turned into a generic message that carries the status code.
        call("/api/direct/nope").run { assertEquals(404 to "接口不存在", code to message) }
        passport.failing += "/api/direct/me"
        call("/api/direct/me").run { assertEquals(500 to "服务器返回异常（HTTP 500）", code to message) }
    }
}
