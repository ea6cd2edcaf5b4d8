package com.galvoro.account

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasSetTextAction
import com.galvoro.account.data.Vault
import com.galvoro.account.passport.PassportStandIn
import org.junit.rules.ExternalResource

const val EMAIL = "ada@example.com"
const val PASSWORD = "Secret123"

/**
 * Starts the passport stand-in on loopback and points the app at it. Ordered outside the compose
 * rule, so it runs before the activity starts. It also forgets the Vault of an earlier test, whose
 * Application is gone.
 */
class PassportRule(private val withAccount: Boolean = true) : ExternalResource() {
    val passport = PassportStandIn()

    override fun before() {
        Vault::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(Vault, null)
        passport.start()
        System.setProperty("galvoro.baseUrl", passport.baseUrl)
        if (withAccount) passport.addAccount(EMAIL, PASSWORD, "Ada")
    }

    override fun after() {
        passport.stop()
        System.clearProperty("galvoro.baseUrl")
    }
}

typealias ComposeRule = AndroidComposeTestRule<*, *>

fun ComposeRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeRule.waitGone(text: String, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

fun ComposeRule.click(text: String) {
    waitForText(text)
    onNodeWithText(text).performClick()
}

/** Types into the text fields on screen, in order. */
fun ComposeRule.typeFields(vararg values: String) {
    values.forEachIndexed { i, v -> if (v.isNotEmpty()) onAllNodes(hasSetTextAction())[i].performTextInput(v) }
}

/** Logs in through the login screen and waits for the 账号 tab. */
fun ComposeRule.logIn(account: String = EMAIL, password: String = PASSWORD) {
    waitForText("登 录")
    typeFields(account, password)
    click("登 录")
    waitForText("账号资料与会话")
}
