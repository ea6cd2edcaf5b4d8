/*
 * Checks that MainActivity ends its splash on the login page with its links shown, and that
 * tapping 登 录 with empty fields shows the blank-input message.
 */
package com.galvoro.account

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val server = PassportRule()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    @Test
    fun splashEndsOnLoginScreenAndBlankLoginIsRefused() {
        compose.waitForText("登 录")
        listOf("我的沫芮", "注册账号", "忘记密码", "扫码登录").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        compose.click("登 录")
        compose.waitForText("请输入账号和密码")
    }
}
