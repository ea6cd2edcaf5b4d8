/*
 * Holds the app's Compose-observable UI state and runs account operations on a main-thread
 * coroutine scope backed by AccountRepository. Screens read fields such as profile, loggedIn, busy
 * and message, and call methods that launch coroutines, write repository results into those fields
 * and send failures through handleError. An ApiException marked as an auth error ends in
 * forceLogout, which clears the session, the profile and every security list. Other errors become
 * the message text. start initialises Vault and restores a saved session, while the theme and the
 * last account are persisted in Vault under the companion keys.
 */
package com.galvoro.account.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.galvoro.account.data.AccountRepository
import com.galvoro.account.data.ApiException
import com.galvoro.account.data.AppLog
import com.galvoro.account.data.DeviceItem
import com.galvoro.account.data.GrantItem
import com.galvoro.account.data.PlatformItem
import com.galvoro.account.data.Profile
import com.galvoro.account.data.QrScanInfo
import com.galvoro.account.data.QrStatus
import com.galvoro.account.data.QrTicket
import com.galvoro.account.data.Vault
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 全局 UI 状态。
 * 认证失效时自动清会话并提示重新登录。
 */
class AppState(val context: Context) {
    val repo = AccountRepository(context)
    /**
     * SupervisorJob keeps one failed child from cancelling the scope's other coroutines, and
     * Main.immediate makes every state write happen on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Remembers the latest refreshProfile coroutine so that the next call can cancel it.
     */
    private var profileJob: Job? = null

    // 主题（持久化）
    var themeMode by mutableStateOf(Vault.get(KEY_THEME) ?: THEME_SYSTEM); private set
    /**
     * Only a real change is logged, but the mode is always assigned and written to Vault.
     */
    fun setTheme(mode: String) { if (themeMode != mode) AppLog.log("UI", "主题切换 $themeMode → $mode"); themeMode = mode; Vault.put(KEY_THEME, mode) }

    var profile by mutableStateOf<Profile?>(null); private set
    var loggedIn by mutableStateOf(false); private set
    var booting by mutableStateOf(true); private set
    var busy by mutableStateOf(false); private set
    /**
     * Public setter so the UI can reset it to null after showing the text; null means there is
     * nothing to show.
     */
    var message by mutableStateOf<String?>(null)
    /**
     * Empty string when no account has been saved yet.
     */
    var lastAccount by mutableStateOf(Vault.get(KEY_ACCOUNT) ?: ""); private set

    fun start() {
        AppLog.log("APP", "启动，版本 1.6.2(14)")
        // booting stays true until this check ends, and it ends false whether or not a stored
        // access token exists.
        scope.launch {
            Vault.init(context)
            if (Vault.get("session.access") != null) {
                repo.restoreSession()
                // Any failure here, network errors included, clears the restored session, so the
                // user lands logged out instead of on a stale profile.
                try { profile = repo.fetchProfile(); loggedIn = true }
                catch (e: Throwable) { repo.clearSession(); loggedIn = false }
            }
            booting = false
        }
    }

    /** 通用执行器：认证失效清会话；其余错误转 message。 */
    fun act(successMessage: String? = null, block: suspend () -> Unit) {
        // busy is raised for the length of the block, and successMessage is set only when the
        // block returns normally; a thrown error is routed to handleError instead.
        scope.launch {
            busy = true
            try {
                block(); if (successMessage != null) message = successMessage
            } catch (e: Throwable) {
                handleError(e)
            } finally { busy = false }
        }
    }

    /**
     * For example, an ApiException with isAuthError set forces a logout, while an exception with a
     * blank or null message shows the generic network text.
     */
    private fun handleError(t: Throwable) {
        AppLog.log("ERROR", "${t::class.java.simpleName}: ${t.message.orEmpty()}")
        when {
            t is ApiException && t.isAuthError -> forceLogout("登录状态已失效，请重新登录")
            else -> message = t.message?.takeIf { it.isNotBlank() } ?: "网络异常，请稍后重试"
        }
    }

    /**
     * A null reason means a user-initiated exit: nothing is logged, and the caller writes its own
     * message.
     */
    private fun forceLogout(reason: String?) {
        if (reason != null) AppLog.log("AUTH", "强制退出：$reason")
        repo.clearSession(); loggedIn = false; profile = null
        devices = emptyList(); grants = emptyList(); platforms = emptyList()
        if (reason != null) message = reason
    }

    // 登录
    fun login(account: String, password: String, remember: Boolean = true) {
        scope.launch {
            busy = true
            try {
                profile = repo.login(account, password); loggedIn = true
                // The trimmed account is stored; with remember false the previously saved account
                // is kept.
                if (remember) { lastAccount = account.trim(); Vault.put(KEY_ACCOUNT, lastAccount) }
                // Each list load swallows its own failure, so a successful login is never undone
                // here.
                loadSecurityInternal()
            } catch (e: Throwable) { handleError(e) } finally { busy = false }
        }
    }

    /**
     * Rethrows after handleError so the caller also learns that sending failed.
     */
    suspend fun sendCode(email: String, scene: String): Int = try {
        repo.sendCode(email, scene)
    } catch (e: Throwable) {
        handleError(e); throw e
    }

    fun register(email: String, password: String, code: String) {
        scope.launch {
            busy = true
            try {
                val bundle = repo.register(email, password, code)
                // A null result triggers an explicit login with the same credentials; otherwise
                // only the profile is fetched.
                if (bundle == null) profile = repo.login(email, password) else profile = repo.fetchProfile()
                loggedIn = true; lastAccount = email.trim(); Vault.put(KEY_ACCOUNT, lastAccount)
                message = "注册成功，已自动登录"
            } catch (e: Throwable) { handleError(e) } finally { busy = false }
        }
    }

    fun resetPassword(email: String, code: String, newPassword: String, onDone: () -> Unit) {
        scope.launch {
            busy = true
            // onDone runs only after the reset succeeds.
            try { repo.resetPassword(email, code, newPassword); message = "密码已重置，请使用新密码登录"; onDone() }
            catch (e: Throwable) { handleError(e) } finally { busy = false }
        }
    }

    /**
     * Local state is cleared after the remote logout call, and the exit message is written last.
     */
    fun logout() { scope.launch { busy = true; repo.logout(); busy = false; forceLogout(null); message = "已退出登录" } }

    fun refreshProfile(silent: Boolean = false) {
        // Cancelling the earlier refresh stops an older response from overwriting a newer profile.
        // The cancelled one shows no error and leaves busy to the newer one.
        profileJob?.cancel()
        // silent skips showing busy and errors; isActive checks keep a cancelled run from
        // reporting an error or clearing busy.
        profileJob = scope.launch {
            busy = !silent
            try { profile = repo.fetchProfile() } catch (e: Throwable) { if (!silent && isActive) handleError(e) }
            finally { if (isActive) busy = false }
        }
    }

    /**
     * The returned profile replaces the current one before onDone runs.
     */
    fun updateNickname(nickname: String, onDone: () -> Unit) = act("昵称已更新") {
        profile = repo.updateNickname(nickname); onDone()
    }

    fun uploadAvatar(bytes: ByteArray, fileName: String, mime: String, onDone: () -> Unit) =
        act("头像已更新") { profile = repo.uploadAvatar(bytes, fileName, mime); onDone() }

    fun changeEmail(oldCode: String, newEmail: String, newCode: String, onDone: () -> Unit) =
        act("邮箱已更新") { profile = repo.changeEmail(oldCode, newEmail, newCode); onDone() }

    // 安全中心
    var devices by mutableStateOf<List<DeviceItem>>(emptyList()); private set
    var grants by mutableStateOf<List<GrantItem>>(emptyList()); private set
    var platforms by mutableStateOf<List<PlatformItem>>(emptyList()); private set
    /**
     * Kept apart from busy so that the security screen has its own loading flag.
     */
    var securityLoading by mutableStateOf(false); private set   // 仅安全中心显式加载时使用

    fun loadSecurity() {
        scope.launch {
            securityLoading = true
            try { loadSecurityInternal() } catch (e: Throwable) { handleError(e) } finally { securityLoading = false }
        }
    }

    /**
     * For example, if grants() throws, grants becomes empty while devices and platforms still
     * load; the three calls run one after another.
     */
    private suspend fun loadSecurityInternal() {
        // 分项容错：单项失败不影响其余数据
        devices = runCatching { repo.devices() }.getOrDefault(emptyList())
        grants = runCatching { repo.grants() }.getOrDefault(emptyList())
        platforms = runCatching { repo.platforms() }.getOrDefault(emptyList())
    }

    fun logoutDevice(item: DeviceItem) = act("已下线该设备") {
        // The device list is reloaded from the server, and a session that is the current device
        // also clears local login state.
        repo.logoutDevice(item.sessionId)
        devices = repo.devices()
        if (item.isCurrent) forceLogout("当前设备已退出登录")
    }

    fun revokeGrant(item: GrantItem) = act("已撤销授权") {
        repo.revokeGrant(item.id)
        grants = repo.grants()
    }

    fun logoutPlatform(item: PlatformItem) = act("已退出「${item.name}」") {
        repo.logoutPlatform(item.appId)
        platforms = repo.platforms()
        devices = runCatching { repo.devices() }.getOrDefault(devices) // 尽力同步设备列表，失败时保留原值
    }

    // 扫码登录
    suspend fun qrStart(): QrTicket = try { repo.qrStart() } catch (e: Throwable) { handleError(e); throw e }
    /**
     * Any failure yields null without touching message, so a polling caller sees no error text.
     */
    suspend fun qrStatus(ticket: String): QrStatus? = runCatching { repo.qrStatus(ticket) }.getOrNull()
    suspend fun qrComplete(ticket: String) {
        // Logs in like login does, but without saving the account or loading the security lists.
        try { profile = repo.qrComplete(ticket); loggedIn = true } catch (e: Throwable) { handleError(e); throw e }
    }
    suspend fun qrScan(ticket: String): QrScanInfo = try { repo.qrScan(ticket) } catch (e: Throwable) { handleError(e); throw e }
    suspend fun qrConfirm(ticket: String) { try { repo.qrConfirm(ticket) } catch (e: Throwable) { handleError(e); throw e } }
    /**
     * Errors are ignored.
     */
    suspend fun qrCancel(ticket: String) { runCatching { repo.qrCancel(ticket) } }

    // 深链 SSO 授权
    var pendingTicket by mutableStateOf<String?>(null); private set
    var pendingState by mutableStateOf<String?>(null); private set
    /**
     * state defaults to null, and the log shows at most the first 12 characters of the ticket.
     */
    fun setPendingTicket(ticket: String?, state: String? = null) {
        pendingTicket = ticket; pendingState = state
        AppLog.log("SSO", "收到深链票据 ${ticket?.take(12)}…")
    }
    fun clearPendingTicket() { pendingTicket = null; pendingState = null }
    // SSO 授权：查询信息 / 同意 / 拒绝
    suspend fun authorizeInfo(ticket: String): QrScanInfo = repo.qrScan(ticket)
    suspend fun authorizeAllow(ticket: String) {
        repo.qrConfirm(ticket); AppLog.log("SSO", "已确认授权 ${ticket.take(12)}…")
    }
    /**
     * The denial is logged even when the cancel call failed.
     */
    suspend fun authorizeDeny(ticket: String) {
        runCatching { repo.qrCancel(ticket) }; AppLog.log("SSO", "已拒绝授权 ${ticket.take(12)}…")
    }

    // 仅清除本机数据
    fun wipeLocal() { repo.clearSession(); forceLogout(null); message = "本地数据已清除" }

    // ---- UI 便捷入口 ----
    fun launch(block: suspend () -> Unit) { scope.launch { block() } }
    /**
     * Shows text through the same message channel that is used for errors.
     */
    fun toast(text: String) { message = text }
    fun waitBriefly(ms: Long = 300) { scope.launch { kotlinx.coroutines.delay(ms) } }

    /**
     * Vault keys for the persisted UI preferences.
     */
    companion object {
        private const val KEY_ACCOUNT = "ui.lastAccount"
        private const val KEY_THEME = "ui.theme"
    }
}
