/*
 * Keeps the signed-in session for an account service and turns its HTTP endpoints into suspend
 * calls that return parsed models. The current TokenBundle lives in memory in session and is
 * mirrored into Vault under fixed "session.*" keys: persist writes them, restoreSession reads them
 * back and clearSession removes them. Calls that need a signed-in user go through withAuth. It
 * supplies the access token, refreshes before expiry or after an auth error, and can clear the
 * session when that refresh fails. Refreshes are serialized by a mutex. Payloads are read from the
 * response's "data" object with lenient defaults, so missing fields give empty values instead of
 * errors.
 */
package com.galvoro.account.data

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class AccountRepository(private val context: Context) {
    private val api = ApiClient(context)
    /**
     * A null value means signed out; only persist, restoreSession and clearSession assign it, and
     * hasSession checks only for non-null, not expiry.
     */
    var session: TokenBundle? = null
        private set
    /**
     * Because refreshTokens reads session inside this lock, a caller that waited uses the refresh
     * token the previous holder just persisted, though it still performs its own exchange.
     */
    private val refreshMutex = Mutex()

    val hasSession: Boolean
        get() = session != null

    /**
     * This is the only method here that calls Vault.init. If either the access or the refresh key
     * is missing it returns null and leaves session as it was, without clearing it.
     */
    fun restoreSession(): TokenBundle? {
        Vault.init(context)
        val access = Vault.get("session.access") ?: return null
        val refresh = Vault.get("session.refresh") ?: return null
        // Missing or unparseable numbers fall back through toLongOrNull: expiresIn becomes 7200,
        // and issuedAt and userId become 0.
        val expiresIn = Vault.get("session.expiresIn")?.toLongOrNull() ?: 7200L
        val receivedAt = Vault.get("session.issuedAt")?.toLongOrNull() ?: 0L
        val userId = Vault.get("session.userId")?.toLongOrNull() ?: 0L
        val scope = Vault.get("session.scope").orEmpty()
        // The null and emptyList arguments fill constructor slots that persist never writes, so
        // those values do not survive a restore.
        session = TokenBundle(access, refresh, expiresIn, userId, scope, null, emptyList(), receivedAt)
        return session
    }

    /**
     * Memory is updated before the Vault writes, and receivedAt is stored under
     * "session.issuedAt", the key restoreSession reads it back from.
     */
    fun persist(bundle: TokenBundle) {
        session = bundle
        Vault.put("session.access", bundle.accessToken)
        Vault.put("session.refresh", bundle.refreshToken)
        Vault.put("session.expiresIn", bundle.expiresIn.toString())
        Vault.put("session.issuedAt", bundle.receivedAt.toString())
        Vault.put("session.userId", bundle.userId.toString())
        Vault.put("session.scope", bundle.scope)
    }

    /**
     * Removes exactly the six keys persist writes.
     */
    fun clearSession() {
        session = null
        Vault.remove("session.access")
        Vault.remove("session.refresh")
        Vault.remove("session.expiresIn")
        Vault.remove("session.issuedAt")
        Vault.remove("session.userId")
        Vault.remove("session.scope")
    }

    suspend fun refreshTokens(): TokenBundle {
        return refreshMutex.withLock {
            // The 401 makes a missing session look like an auth failure to callers.
            val current = session ?: throw ApiException(401, "登录状态已失效，请重新登录")
            val response = api.request(
                "/api/direct/exchange",
                method = "POST",
                body = JSONObject().put("refresh_token", current.refreshToken)
            )
            // Unlike dataObject, getJSONObject throws JSONException when "data" is absent, so a
            // malformed reply aborts before persist.
            val bundle = Json.tokens(response.getJSONObject("data"))
            persist(bundle)
            bundle
        }
    }

    // Runs the block with a valid access token, refreshing once on expiry or an auth error.
    private suspend fun <T> withAuth(block: suspend (String) -> T): T {
        // Flow: a bundle that isExpiring is refreshed first; the block then runs once, and on an
        // auth error it runs once more with a refreshed token. Any failure on that second run
        // propagates with no further refresh.
        var bundle = session ?: throw ApiException(401, "登录状态已失效，请重新登录")
        if (bundle.isExpiring()) bundle = try {
            refreshTokens()
        } catch (_: ApiException) {
            clearSession()
            throw ApiException(401, "登录状态已失效，请重新登录")
        }
        return try {
            block(bundle.accessToken)
        } catch (error: ApiException) {
            // Non-auth ApiExceptions and all non-ApiException errors from the block pass through
            // untouched.
            if (!error.isAuthError) throw error
            // On this path any failure of the refresh clears the session, unlike the proactive
            // path above. A cancelled caller is no failure: it propagates and keeps the session.
            val refreshed = try {
                refreshTokens()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
                clearSession()
                throw ApiException(401, "登录状态已失效，请重新登录")
            }
            block(refreshed.accessToken)
        }
    }

    /**
     * A missing or non-object "data" yields an empty object, so every opt read after it returns
     * its default.
     */
    private fun dataObject(root: JSONObject): JSONObject = root.optJSONObject("data") ?: JSONObject()

    /**
     * Lists are expected under data.list unless another key is given; anything missing gives an
     * empty array.
     */
    private fun dataArray(root: JSONObject, key: String = "list"): JSONArray =
        root.optJSONObject("data")?.optJSONArray(key) ?: JSONArray()

    suspend fun login(account: String, password: String): Profile {
        // Sent without a token. The account is trimmed but the password is passed as typed.
        val response = api.request(
            "/api/direct/login",
            method = "POST",
            body = JSONObject().put("account", account.trim()).put("password", password)
        )
        val data = dataObject(response)
        val bundle = Json.tokens(data)
        // The bundle must be stored before fetchProfile, because fetchProfile goes through
        // withAuth and fails with 401 when there is no session.
        persist(bundle)
        AppLog.log("AUTH", "登录成功 uid=${bundle.userId}")
        return fetchProfile()
    }

    suspend fun fetchProfile(): Profile {
        val data = withAuth { token -> dataObject(api.request("/api/direct/me", token = token)) }
        return Json.profile(data)
    }

    suspend fun registerMethods(): List<String> {
        // Unauthenticated call.
        val data = dataObject(api.request("/api/direct/register-methods"))
        return Json.stringList(data.optJSONArray("registerMethods"))
    }

    suspend fun sendCode(email: String, scene: String): Int {
        val data = withOptionalAuth { token ->
            dataObject(
                api.request(
                    "/api/direct/send-code",
                    method = "POST",
                    body = JSONObject().put("type", "email").put("target", email.trim()).put("scene", scene),
                    token = token
                )
            )
        }
        // Defaults to 300 when the reply has no expireSeconds.
        return data.optInt("expireSeconds", 300)
    }

    // Calls the block without a token when there is no session, otherwise through withAuth.
    private suspend fun <T> withOptionalAuth(block: suspend (String?) -> T): T {
        // With no session the block gets a null token and no refresh is tried. With a session,
        // auth errors trigger withAuth's refresh and possible clearing.
        session?.accessToken ?: return block(null)
        return withAuth { block(it) }
    }

    suspend fun register(email: String, password: String, code: String): TokenBundle? {
        val response = api.request(
            "/api/direct/register",
            method = "POST",
            body = JSONObject().put("type", "email").put("target", email.trim())
                .put("password", password).put("code", code.trim())
        )
        val data = dataObject(response)
        // When the reply carries no access_token, null is returned and the existing session is
        // untouched; otherwise the new bundle replaces it.
        return if (data.has("access_token")) Json.tokens(data).also { persist(it) } else null
    }

    suspend fun resetPassword(email: String, code: String, newPassword: String) {
        api.request(
            "/api/direct/reset-password",
            method = "POST",
            body = JSONObject().put("type", "email").put("target", email.trim())
                .put("code", code.trim()).put("newPassword", newPassword)
        )
    }

    suspend fun logout() {
        session?.accessToken?.let { token ->
            runCatching { api.request("/api/direct/logout", method = "POST", body = JSONObject(), token = token) }
        }
        clearSession()
        AppLog.log("AUTH", "已退出登录")
    }

    suspend fun updateNickname(nickname: String): Profile {
        val data = withAuth { token ->
            dataObject(
                api.request(
                    "/api/direct/update-nickname",
                    method = "POST",
                    body = JSONObject().put("nickname", nickname.trim()),
                    token = token
                )
            )
        }
        return Json.profile(data)
    }

    suspend fun uploadAvatar(bytes: ByteArray, fileName: String, mime: String): Profile {
        val data = withAuth { token -> dataObject(api.uploadAvatar(bytes, fileName, mime, token)) }
        return Json.profile(data)
    }

    suspend fun changeEmail(oldCode: String, newEmail: String, newCode: String): Profile {
        val data = withAuth { token ->
            dataObject(
                api.request(
                    "/api/direct/change-email",
                    method = "POST",
                    body = JSONObject().put("oldCode", oldCode.trim()).put("newEmail", newEmail.trim()).put("newCode", newCode.trim()),
                    token = token
                )
            )
        }
        return Json.profile(data)
    }

    suspend fun devices(): List<DeviceItem> {
        val list = withAuth { token -> dataArray(api.request("/api/direct/devices", token = token)) }
        // Entries that are not JSON objects are dropped.
        return (0 until list.length()).mapNotNull { index ->
            val item = list.optJSONObject(index) ?: return@mapNotNull null
            DeviceItem(
                sessionId = item.optLong("sessionId"),
                device = item.optString("device").ifBlank { "未知设备" },
                ip = item.optString("ip"),
                location = item.optString("location"),
                time = item.optString("time"),
                logoutTime = item.optStringOrNull("logoutTime"),
                online = item.optBoolean("online", item.optInt("status") == 1),
                isCurrent = item.optBoolean("isCurrent"),
                appName = item.optString("appName"),
                offlineType = item.optStringOrNull("offlineType")
            )
        }
    }

    suspend fun logoutDevice(sessionId: Long) {
        withAuth { token -> api.request("/api/direct/devices/$sessionId/logout", method = "POST", body = JSONObject(), token = token) }
    }

    suspend fun grants(): List<GrantItem> {
        val list = withAuth { token -> dataArray(api.request("/api/direct/grants", token = token)) }
        return (0 until list.length()).mapNotNull { index ->
            val item = list.optJSONObject(index) ?: return@mapNotNull null
            // Each field tries alternative keys in turn. For example, {"grantId":5} with no "id"
            // gives id 5, and a missing "scopes" array falls back to "scope".
            GrantItem(
                id = item.optLong("id", item.optLong("grantId")),
                appName = item.optString("appName").ifBlank { item.optString("name", "未知应用") },
                appIcon = item.optStringOrNull("appIcon") ?: item.optStringOrNull("icon"),
                scopes = Json.stringList(item.optJSONArray("scopes") ?: item.optJSONArray("scope")),
                grantedAt = item.optStringOrNull("grantedAt") ?: item.optStringOrNull("time") ?: item.optStringOrNull("createdAt"),
                description = item.optStringOrNull("description")
            )
        }
    }

    suspend fun revokeGrant(id: Long) {
        withAuth { token -> api.request("/api/direct/grants/$id", method = "DELETE", token = token) }
    }

    suspend fun platforms(): List<PlatformItem> {
        val list = withAuth { token -> dataArray(api.request("/api/direct/platforms", token = token)) }
        return (0 until list.length()).mapNotNull { index ->
            val item = list.optJSONObject(index) ?: return@mapNotNull null
            PlatformItem(
                appId = item.optLong("appID"),
                appKey = item.optString("appId"),
                name = item.optString("name").ifBlank { "未知平台" },
                icon = item.optStringOrNull("icon"),
                description = item.optString("description"),
                status = item.optString("status"),
                lastLoginAt = item.optStringOrNull("lastLoginAt"),
                onlineSessions = item.optInt("onlineSessions"),
                isCurrentApp = item.optBoolean("isCurrentApp")
            )
        }
    }

    suspend fun logoutPlatform(appId: Long) {
        withAuth { token -> api.request("/api/direct/platforms/$appId/logout", method = "POST", body = JSONObject(), token = token) }
    }

    suspend fun qrStart(intent: String = "platform_login"): QrTicket {
        // Unauthenticated. Scanner entries that are not objects are skipped, and expiresIn
        // defaults to 120 seconds.
        val data = dataObject(api.request("/api/qr/start", method = "POST", body = JSONObject().put("intent", intent)))
        val scanners = mutableListOf<Pair<String, Long>>()
        val array = data.optJSONArray("scannerApps")
        if (array != null) {
            for (index in 0 until array.length()) {
                val obj = array.optJSONObject(index) ?: continue
                scanners.add(obj.optString("name") to obj.optLong("id"))
            }
        }
        return QrTicket(
            ticket = data.optString("ticket"),
            expiresIn = data.optInt("expiresIn", 120),
            scanners = scanners
        )
    }

    suspend fun qrStatus(ticket: String): QrStatus {
        // The ticket goes in the query string and no token is sent.
        val data = dataObject(api.request("/api/qr/status", query = mapOf("ticket" to ticket)))
        return QrStatus(
            status = data.optString("status"),
            scanned = data.optBoolean("scanned"),
            confirmed = data.optBoolean("confirmed"),
            ready = data.optBoolean("ready")
        )
    }

    suspend fun qrComplete(ticket: String): Profile {
        val data = dataObject(api.request("/api/qr/complete", method = "POST", body = JSONObject().put("ticket", ticket)))
        // Same order as login: tokens are persisted before fetchProfile needs the session.
        persist(Json.tokens(data))
        return fetchProfile()
    }

    suspend fun qrScan(ticket: String): QrScanInfo {
        val data = withAuth { token ->
            dataObject(
                api.request(
                    "/api/qr/scan",
                    method = "POST",
                    body = JSONObject().put("ticket", ticket),
                    token = token
                )
            )
        }
        // An absent account or target becomes an empty object, so the fields below fall back, for
        // example from nickname to userName and from userID to uid.
        val account = data.optJSONObject("account") ?: JSONObject()
        val target = data.optJSONObject("target") ?: JSONObject()
        return QrScanInfo(
            status = data.optString("status"),
            userName = account.optString("nickname").ifBlank { account.optString("userName") },
            userAvatar = account.optStringOrNull("avatar"),
            userId = account.optLong("userID", account.optLong("uid")),
            intentLabel = target.optString("intentLabel").ifBlank { "登录" },
            targetName = target.optString("name"),
            targetType = target.optString("type"),
            targetIcon = target.optStringOrNull("icon"),
            homeUrl = target.optStringOrNull("homeUrl"),
            scopes = Json.stringList(data.optJSONArray("scopes")),
            scopeLabels = Json.stringList(target.optJSONArray("scopeLabels"))
        )
    }

    suspend fun qrConfirm(ticket: String) {
        withAuth { token ->
            api.request("/api/qr/confirm", method = "POST", body = JSONObject().put("ticket", ticket), token = token)
        }
    }

    suspend fun qrCancel(ticket: String) {
        // Posts to the same endpoint as qrConfirm; only the extra action "cancel" tells the two
        // apart.
        withAuth { token ->
            api.request(
                "/api/qr/confirm",
                method = "POST",
                body = JSONObject().put("ticket", ticket).put("action", "cancel"),
                token = token
            )
        }
    }
}
