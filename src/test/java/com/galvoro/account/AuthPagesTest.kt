/*
 * Walks the register and reset-password pages of MainActivity against the PassportRule passport,
 * reading each sent code back with lastCode. fill waits until the page shows a given number of
 * text fields, which means any page change has ended, then replaces field text by position. expect
 * taps a button and waits for its toast. The tests check that validation messages come in the
 * order the form checks its rules, and that the passport's account data changes.
 */
package com.galvoro.account

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthPagesTest {
    private val server = PassportRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    private val passport get() = server.passport

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(compose)

    /** Waits for [n] text fields (the page transition over), then replaces their text; "" leaves one. */
    private fun fill(n: Int, vararg values: String) {
        // The field count tells pages apart: the register and reset pages show four fields, and
        // login shows two.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == n }
        // Skipping empty values keeps earlier text, so a later call can change one field and leave
        // the rest.
        values.forEachIndexed { i, v -> if (v.isNotEmpty()) compose.onAllNodes(hasSetTextAction())[i].performTextReplacement(v) }
    }

    private fun expect(button: String, toast: String) { compose.click(button); compose.waitForText(toast) }

    @Test
    fun registerSendsCodeCreatesAccountAndSignsIn() {
        compose.click("注册账号")
        fill(4, "new.example.com")
        expect("发送", "请先填写正确的邮箱")
        fill(4, "new@example.com")
        expect("发送", "60s")
        fill(4, "", passport.lastCode("new@example.com", "register")!!, "Newpass123", "Newpass123")
        expect("注 册", "注册成功，已自动登录")
        compose.waitForText("账号资料与会话")
        compose.waitForText("new@example.com")
        assertNotNull(passport.account("new@example.com"))
    }

    @Test
    fun registerRulesRunInOrderAndRefusalsShowTheirMessage() {
        compose.click("注册账号")
        // With no values, fill only waits for the page; the empty form then fails the email rule
        // first.
        fill(4)
        expect("注 册", "请输入正确的邮箱")
        fill(4, EMAIL)
        // The passport refuses a code for an address that is already registered; waiting for 发送 to
        // return makes sure the next tap finds it.
        expect("发送", "该邮箱已注册")
        compose.waitForText("发送")
        expect("注 册", "请输入 6 位验证码")
        fill(4, "", "000000", "short")
        expect("注 册", "密码长度需为 8-20 位")
        fill(4, "", "", "Newpass123", "Newpass124")
        expect("注 册", "两次输入的密码不一致")
        fill(4, "new@example.com", "", "", "Newpass123")
        expect("发送", "60s")
        // Each digit is raised by one modulo 10, e.g. 129460 becomes 230571, which is a wrong code
        // of the same length.
        fill(4, "", passport.lastCode("new@example.com", "register")!!.map { '0' + (it - '0' + 1) % 10 }.joinToString(""))
        expect("注 册", "验证码错误或已过期")
        compose.waitForText("已有账号？返回登录")
    }

    @Test
    fun resetChangesPasswordAndReturnsToLogin() {
        compose.click("忘记密码")
        fill(4, EMAIL)
        expect("发送", "60s")
        fill(4, "", passport.lastCode(EMAIL, "reset_password")!!, "Newpass123", "Newpass123")
        // Requiring a click action narrows the match to the clickable node with this text.
        compose.onNode(hasText("重置密码") and hasClickAction()).performClick()
        compose.waitForText("密码已重置，请使用新密码登录")
        assertEquals("Newpass123", passport.account(EMAIL)!!.password)
        // After the reset the page is login, with two fields: the old PASSWORD is refused and the
        // new one signs in.
        fill(2, EMAIL, PASSWORD)
        expect("登 录", "账号或密码错误")
        fill(2, "", "Newpass123")
        compose.click("登 录")
        compose.waitForText("账号资料与会话")
    }
}
