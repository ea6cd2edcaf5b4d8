// Stands in for the passport (sign-in) server so the app's code can run here, without the real
// service. It speaks the protocol the app uses (data/AccountRepository.kt, data/ApiClient.kt) over
// plain HTTP on the loopback interface, keeps all state in memory, and computes every answer from
// what was sent. It is not the real server and makes no claim to behave like it beyond that.
//
// Refusals: the HTTP status and the envelope "code" are the same number.
//   401 only for a missing, unknown or expired access/refresh token (the app ends the session),
//   400 bad input (wrong password or code, bad field), 403 client auth / not allowed,
//   404 unknown thing (route, ticket, device, grant, platform, e-mail), 409 state conflict,
//   410 expired ticket, 500 (non-JSON body) only for paths listed in [PassportStandIn.failing].
package com.galvoro.account.passport

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Collections
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** A refusal: [code] is both the HTTP status and the envelope code. */
class Refused(val code: Int, message: String) : RuntimeException(message)

class Account(val userId: Long, val userName: String, var email: String, var password: String, var nickname: String) {
    var avatar: String? = null
    var phone: String? = null
    val perms: MutableList<String> = mutableListOf("user")
}

data class Tokens(val accessToken: String, val refreshToken: String, val expiresIn: Long, val sessionId: Long, val userId: Long)

class PassportStandIn(
    val clientId: String = "galvoro-android",
    val clientSecret: String = "galvoro-android-secret",
    val clientName: String = "Galvoro 账号",
) {
    /** The stand-in's clock, in epoch milliseconds. */
    @Volatile var now: () -> Long = System::currentTimeMillis
    @Volatile var accessTokenSeconds = 7200L
    @Volatile var refreshTokenSeconds = 30L * 24 * 3600
    @Volatile var ticketSeconds = 120L
    @Volatile var codeSeconds = 300L
    val registerMethods: MutableList<String> = mutableListOf("email")
    /** Paths (e.g. "/api/direct/me") that answer HTTP 500 with a non-JSON body. */
    val failing: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    /** Every request seen, as "METHOD path". */
    val hits: List<String> get() = synchronized(this) { hitLog.toList() }

    private val hitLog = mutableListOf<String>()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var ids = 0L
    private val clients = linkedMapOf<String, Client>()
    private val accounts = mutableListOf<Account>()
    private val sessions = mutableListOf<Session>()
    private val byAccess = mutableMapOf<String, Session>()
    private val byRefresh = mutableMapOf<String, Session>()
    private val codes = mutableMapOf<String, Code>()
    private val tickets = mutableMapOf<String, Ticket>()
    private val grants = mutableListOf<Grant>()
    private val files = mutableMapOf<String, Pair<String, ByteArray>>()

    private class Client(val key: String, val secret: String, val name: String, val type: String, val appId: Long,
                         val icon: String?, val homeUrl: String?, val description: String)
    private class Code(val code: String, val expiresAt: Long) { var used = false }
    private class Ticket(val id: String, val client: Client, val scopes: List<String>, val expiresAt: Long) {
        var status = "waiting"
        var scanner: Account? = null
    }
    private class Grant(val id: Long, val account: Account, val client: Client, val scopes: MutableSet<String>, var grantedAt: Long)
    private inner class Session(val id: Long, val account: Account, val client: Client, val device: String, val ip: String, val scope: String) {
        val createdAt = now()
        var access = ""; var refresh = ""; var accessSeconds = 0L; var accessExpiresAt = 0L; var refreshExpiresAt = 0L
        var endedAt: Long? = null; var offlineType: String? = null
        val online: Boolean get() = endedAt == null && now() < refreshExpiresAt
        val location: String get() = if (ip == "127.0.0.1" || ip == "0:0:0:0:0:0:0:1") "本机" else ""
    }

    init {
        addClient(clientId, clientSecret, clientName, type = "platform", description = "$clientName App")
    }

    // ---- lifecycle -------------------------------------------------------------------------

    val port: Int get() = server?.address?.port ?: error("stand-in not started")
    val baseUrl: String get() {
        val a = InetAddress.getLoopbackAddress()
        return "http://" + (if (a is Inet6Address) "[${a.hostAddress}]" else a.hostAddress) + ":" + port
    }

    fun start(): PassportStandIn {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/") { handle(it) }
        s.executor = null
        s.start()
        server = s
        return this
    }

    fun stop() { server?.stop(0); server = null }

    // ---- methods for tests (and other apps' servers) -----------------------------------------

    @Synchronized
    fun addClient(id: String, secret: String, name: String, type: String = "oauth", icon: String? = null,
                  homeUrl: String? = null, description: String = ""): Long {
        val c = Client(id, secret, name, type, clients.size + 1L, icon, homeUrl, description)
        clients[id] = c
        return c.appId
    }

    @Synchronized
    fun addAccount(email: String, password: String, nickname: String): Account {
        if (findAccount(email) != null) throw Refused(409, "该邮箱已注册")
        val base = email.substringBefore('@').lowercase().filter { it.isLetterOrDigit() || it == '_' }.ifEmpty { "user" }
        var name = base
        var n = 2
        while (accounts.any { it.userName == name }) name = base + n++
        return Account(10000 + accounts.size + 1L, name, email.trim(), password, nickname.ifBlank { name }).also { accounts += it }
    }

    @Synchronized fun account(email: String): Account? = findAccount(email)

    /** Signs in "from another device" (and client) and returns its tokens. */
    @Synchronized
    fun loginAs(email: String, password: String, device: String, clientId: String = this.clientId): Tokens {
        val a = checkPassword(email, password)
        return tokens(openSession(a, clientFor(clientId), device, "127.0.0.1", ""))
    }

    /** Starts a ticket for [clientId], as that client's server would. */
    @Synchronized
    fun startTicket(clientId: String, scopes: List<String> = emptyList()): String =
        qrStart(clientFor(clientId), scopes).getString("ticket")

    @Synchronized fun scan(accessToken: String, ticket: String): JSONObject = qrScan(sessionFor(accessToken), JSONObject().put("ticket", ticket))
    @Synchronized fun confirm(accessToken: String, ticket: String) { qrConfirm(sessionFor(accessToken), JSONObject().put("ticket", ticket)) }
    @Synchronized fun cancel(accessToken: String, ticket: String) { qrConfirm(sessionFor(accessToken), JSONObject().put("ticket", ticket).put("action", "cancel")) }

    /** Completes a confirmed ticket as [clientId] would from its own [device]. */
    @Synchronized
    fun completeTicket(ticket: String, clientId: String, device: String = "stand-in"): Tokens {
        val data = qrComplete(clientFor(clientId), JSONObject().put("ticket", ticket), device, "127.0.0.1")
        return tokens(byAccess.getValue(data.getString("access_token")))
    }

    @Synchronized fun ticketStatus(ticket: String): String? = tickets[ticket]?.let { stateOf(it) }

    /** The last code sent to [target] for [scene], used or not. */
    @Synchronized fun lastCode(target: String, scene: String): String? = codes[codeKey(target, scene)]?.code

    /** Forgets every session and token, so any stored session becomes unknown. */
    @Synchronized
    fun forgetSessions() { sessions.clear(); byAccess.clear(); byRefresh.clear() }

    // ---- HTTP --------------------------------------------------------------------------------

    private class Call(val method: String, val path: String, val query: Map<String, String>, val body: ByteArray,
                       val auth: String, val contentType: String, val device: String, val ip: String) {
        val json: JSONObject by lazy { if (body.isEmpty()) JSONObject() else JSONObject(String(body, Charsets.UTF_8)) }
    }

    private class Reply(val status: Int, val type: String, val bytes: ByteArray)

    private fun handle(ex: HttpExchange) {
        try {
            val h = ex.requestHeaders
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val call = Call(ex.requestMethod.uppercase(), ex.requestURI.path, query, ex.requestBody.readBytes(),
                h.getFirst("Authorization").orEmpty().trim(), h.getFirst("Content-Type").orEmpty(),
                h.getFirst("User-Agent").orEmpty().ifBlank { "未知设备" }, ex.remoteAddress.address.hostAddress)
            val reply = synchronized(this) {
                hitLog += "${call.method} ${call.path}"
                if (call.path in failing) Reply(500, "text/plain; charset=utf-8", "stand-in failure".toByteArray())
                else try {
                    route(call)
                } catch (r: Refused) {
                    envelope(r.code, r.message ?: "请求失败", null)
                } catch (_: JSONException) {
                    envelope(400, "请求格式错误", null)
                }
            }
            ex.responseHeaders.set("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
            if (reply.bytes.isNotEmpty()) ex.responseBody.use { it.write(reply.bytes) }
        } catch (e: Exception) {
            System.err.println("[passport stand-in] ${e.javaClass.simpleName}: ${e.message}")
        } finally {
            ex.close()
        }
    }

    private fun envelope(code: Int, message: String, data: JSONObject?): Reply {
        val root = JSONObject().put("code", code).put("message", message)
        if (data != null) root.put("data", data)
        return Reply(if (code == 0) 200 else code, "application/json; charset=utf-8", root.toString().toByteArray(Charsets.UTF_8))
    }

    private fun route(c: Call): Reply {
        if (c.method == "GET" && c.path.startsWith("/files/avatar/")) {
            val f = files[c.path.removePrefix("/files/avatar/")] ?: throw Refused(404, "文件不存在")
            return Reply(200, f.first, f.second)
        }
        val caller: Session? = if (c.auth.startsWith("Bearer ", true)) sessionFor(c.auth.substring(7).trim()) else null
        val client = caller?.client ?: basicClient(c.auth)
        fun me(): Session = caller ?: throw Refused(401, "请先登录")
        val seg = c.path.trim('/').split('/')
        val data: JSONObject = when ("${c.method} ${c.path}") {
            "POST /api/direct/login" -> login(client, c)
            "GET /api/direct/me" -> profile(me())
            "GET /api/direct/register-methods" -> JSONObject().put("registerMethods", JSONArray(registerMethods))
            "POST /api/direct/send-code" -> sendCode(caller, c.json)
            "POST /api/direct/register" -> register(client, c)
            "POST /api/direct/reset-password" -> resetPassword(c.json)
            "POST /api/direct/logout" -> { end(me(), "主动退出"); JSONObject() }
            "POST /api/direct/update-nickname" -> updateNickname(me(), c.json)
            "POST /api/direct/avatar" -> avatar(me(), c)
            "POST /api/direct/change-email" -> changeEmail(me(), c.json)
            "GET /api/direct/devices" -> devices(me())
            "GET /api/direct/grants" -> grantList(me())
            "GET /api/direct/platforms" -> platforms(me())
            "POST /api/direct/exchange" -> exchange(client, c.json)
            "POST /api/qr/start" -> qrStart(client, emptyList()) // the client decides the intent
            "GET /api/qr/status" -> qrStatus(c.query["ticket"].orEmpty())
            "POST /api/qr/scan" -> qrScan(me(), c.json)
            "POST /api/qr/confirm" -> qrConfirm(me(), c.json)
            "POST /api/qr/complete" -> qrComplete(client, c.json, c.device, c.ip)
            else -> when {
                c.method == "POST" && seg.size == 5 && seg[2] == "devices" && seg[4] == "logout" -> logoutDevice(me(), seg[3])
                c.method == "DELETE" && seg.size == 4 && seg[2] == "grants" -> revokeGrant(me(), seg[3])
                c.method == "POST" && seg.size == 5 && seg[2] == "platforms" && seg[4] == "logout" -> logoutPlatform(me(), seg[3])
                else -> throw Refused(404, "接口不存在")
            }
        }
        return envelope(0, "ok", data)
    }

    // ---- auth --------------------------------------------------------------------------------

    private fun clientFor(id: String) = clients[id] ?: throw Refused(403, "客户端鉴权失败")

    private fun basicClient(auth: String): Client {
        val pair = if (auth.startsWith("Basic ", true)) {
            runCatching { String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), Charsets.UTF_8) }.getOrNull()
        } else null
        val c = pair?.let { clients[it.substringBefore(':')] }
        if (c == null || pair.substringAfter(':', "") != c.secret) throw Refused(403, "客户端鉴权失败")
        return c
    }

    private fun sessionFor(accessToken: String): Session {
        val s = byAccess[accessToken]?.takeIf { it.online } ?: throw Refused(401, "登录状态已失效，请重新登录")
        if (now() >= s.accessExpiresAt) throw Refused(401, "访问令牌已过期")
        return s
    }

    private fun findAccount(account: String): Account? {
        val key = account.trim()
        return accounts.firstOrNull { it.email.equals(key, true) } ?: accounts.firstOrNull { it.userName == key }
    }

    private fun checkPassword(account: String, password: String): Account =
        findAccount(account)?.takeIf { it.password == password } ?: throw Refused(400, "账号或密码错误")

    private fun openSession(a: Account, client: Client, device: String, ip: String, scope: String): Session {
        val s = Session(++ids, a, client, device, ip, scope)
        sessions += s
        issue(s)
        s.refreshExpiresAt = now() + refreshTokenSeconds * 1000
        return s
    }

    private fun issue(s: Session) {
        byAccess.remove(s.access); byRefresh.remove(s.refresh)
        s.access = "at_" + hex(24); s.refresh = "rt_" + hex(24)
        s.accessSeconds = accessTokenSeconds
        s.accessExpiresAt = now() + accessTokenSeconds * 1000
        byAccess[s.access] = s; byRefresh[s.refresh] = s
    }

    private fun end(s: Session, why: String) {
        if (s.endedAt != null) return
        s.endedAt = now(); s.offlineType = why
        byAccess.remove(s.access); byRefresh.remove(s.refresh)
    }

    private fun tokens(s: Session) = Tokens(s.access, s.refresh, s.accessSeconds, s.id, s.account.userId)

    // ---- /api/direct ---------------------------------------------------------------------------

    private fun login(client: Client, c: Call): JSONObject {
        val a = checkPassword(c.json.optString("account"), c.json.optString("password"))
        return tokenData(openSession(a, client, c.device, c.ip, ""))
    }

    private fun sendCode(caller: Session?, body: JSONObject): JSONObject {
        if (body.optString("type") != "email") throw Refused(400, "不支持的验证方式")
        val target = email(body.optString("target"))
        val scene = body.optString("scene")
        when (scene) {
            "register", "change_email" -> if (findAccount(target) != null) throw Refused(409, "该邮箱已注册")
            "reset_password" -> if (findAccount(target) == null) throw Refused(404, "该邮箱未注册")
            "verify_email" -> {
                val me = caller ?: throw Refused(401, "请先登录")
                if (!me.account.email.equals(target, true)) throw Refused(400, "只能向当前邮箱发送验证码")
            }
            else -> throw Refused(400, "不支持的验证码场景")
        }
        if (scene == "change_email" && caller == null) throw Refused(401, "请先登录")
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[codeKey(target, scene)] = Code(code, now() + codeSeconds * 1000)
        println("[passport stand-in] code for $target ($scene): $code")
        return JSONObject().put("expireSeconds", codeSeconds)
    }

    private fun register(client: Client, c: Call): JSONObject {
        val b = c.json
        if (b.optString("type", "email") !in registerMethods) throw Refused(400, "不支持的注册方式")
        val target = email(b.optString("target"))
        if (findAccount(target) != null) throw Refused(409, "该邮箱已注册")
        val password = strongPassword(b.optString("password"))
        val code = validCode(target, "register", b.optString("code"), "验证码错误或已过期")
        code.used = true
        val a = addAccount(target, password, "")
        return tokenData(openSession(a, client, c.device, c.ip, ""))
    }

    private fun resetPassword(b: JSONObject): JSONObject {
        val a = findAccount(email(b.optString("target"))) ?: throw Refused(404, "该邮箱未注册")
        val code = validCode(a.email, "reset_password", b.optString("code"), "验证码错误或已过期")
        a.password = strongPassword(b.optString("newPassword"))
        code.used = true
        return JSONObject()
    }

    private fun updateNickname(s: Session, b: JSONObject): JSONObject {
        val nick = b.optString("nickname").trim()
        if (nick.isEmpty() || nick.length > 24) throw Refused(400, "昵称需为 1-24 个字符")
        s.account.nickname = nick
        return profile(s)
    }

    private fun avatar(s: Session, c: Call): JSONObject {
        if (!c.contentType.startsWith("multipart/form-data", true)) throw Refused(400, "请以 multipart/form-data 上传")
        val (type, bytes) = filePart(c.body, c.contentType) ?: throw Refused(400, "未找到上传文件")
        if (bytes.isEmpty()) throw Refused(400, "上传文件为空")
        if (!type.startsWith("image/", true)) throw Refused(400, "仅支持图片文件")
        val id = "${s.account.userId}-${++ids}"
        files[id] = type to bytes
        s.account.avatar = "$baseUrl/files/avatar/$id"
        return profile(s)
    }

    private fun changeEmail(s: Session, b: JSONObject): JSONObject {
        val newEmail = email(b.optString("newEmail"))
        if (newEmail.equals(s.account.email, true)) throw Refused(400, "新邮箱与当前邮箱相同")
        if (findAccount(newEmail) != null) throw Refused(409, "该邮箱已注册")
        val old = validCode(s.account.email, "verify_email", b.optString("oldCode"), "原邮箱验证码错误或已过期")
        val new = validCode(newEmail, "change_email", b.optString("newCode"), "新邮箱验证码错误或已过期")
        old.used = true; new.used = true
        s.account.email = newEmail
        return profile(s)
    }

    private fun devices(me: Session): JSONObject {
        val list = JSONArray()
        sessions.filter { it.account === me.account }.sortedByDescending { it.id }.forEach { s ->
            val off = if (s.online) null else s.offlineType ?: "登录过期"
            list.put(JSONObject().put("sessionId", s.id).put("device", s.device).put("ip", s.ip).put("location", s.location)
                .put("time", fmt(s.createdAt)).put("logoutTime", if (off == null) JSONObject.NULL else fmt(s.endedAt ?: s.refreshExpiresAt))
                .put("online", s.online).put("isCurrent", s === me).put("appName", s.client.name).put("offlineType", off ?: JSONObject.NULL))
        }
        return JSONObject().put("list", list)
    }

    private fun logoutDevice(me: Session, id: String): JSONObject {
        val s = sessions.firstOrNull { it.id.toString() == id && it.account === me.account } ?: throw Refused(404, "设备不存在")
        end(s, if (s === me) "主动退出" else "被下线")
        return JSONObject()
    }

    private fun grantList(me: Session): JSONObject {
        val list = JSONArray()
        grants.filter { it.account === me.account }.forEach { g ->
            list.put(JSONObject().put("id", g.id).put("appName", g.client.name).put("appIcon", g.client.icon ?: JSONObject.NULL)
                .put("scopes", JSONArray(g.scopes)).put("grantedAt", fmt(g.grantedAt)).put("description", g.client.description))
        }
        return JSONObject().put("list", list)
    }

    private fun revokeGrant(me: Session, id: String): JSONObject {
        val g = grants.firstOrNull { it.id.toString() == id && it.account === me.account } ?: throw Refused(404, "授权记录不存在")
        grants.remove(g)
        return JSONObject()
    }

    private fun platforms(me: Session): JSONObject {
        val list = JSONArray()
        val mine = sessions.filter { it.account === me.account }
        mine.map { it.client }.distinct().forEach { cl ->
            val on = mine.count { it.client === cl && it.online }
            list.put(JSONObject().put("appID", cl.appId).put("appId", cl.key).put("name", cl.name).put("icon", cl.icon ?: JSONObject.NULL)
                .put("description", cl.description).put("status", if (on > 0) "在线" else "离线")
                .put("lastLoginAt", fmt(mine.filter { it.client === cl }.maxOf { it.createdAt }))
                .put("onlineSessions", on).put("isCurrentApp", cl === me.client))
        }
        return JSONObject().put("list", list)
    }

    private fun logoutPlatform(me: Session, appId: String): JSONObject {
        val mine = sessions.filter { it.account === me.account && it.client.appId.toString() == appId }
        if (mine.isEmpty()) throw Refused(404, "平台不存在")
        val online = mine.filter { it.online }
        online.forEach { end(it, if (it === me) "主动退出" else "被下线") }
        return JSONObject().put("count", online.size)
    }

    private fun exchange(client: Client, b: JSONObject): JSONObject {
        val s = byRefresh[b.optString("refresh_token")]?.takeIf { it.online && it.client === client }
            ?: throw Refused(401, "登录状态已失效，请重新登录")
        issue(s)
        s.refreshExpiresAt = now() + refreshTokenSeconds * 1000
        return tokenData(s)
    }

    // ---- /api/qr -------------------------------------------------------------------------------

    private fun qrStart(client: Client, scopes: List<String>): JSONObject {
        val t = Ticket("qr_" + hex(16), client, scopes, now() + ticketSeconds * 1000)
        tickets[t.id] = t
        val scanners = JSONArray()
        clients.values.filter { it.type == "platform" }.forEach { scanners.put(JSONObject().put("name", it.name).put("id", it.appId)) }
        return JSONObject().put("ticket", t.id).put("expiresIn", ticketSeconds).put("scannerApps", scanners)
    }

    private fun stateOf(t: Ticket) =
        if (t.status in setOf("waiting", "scanned", "confirmed") && now() >= t.expiresAt) "expired" else t.status

    private fun qrStatus(id: String): JSONObject {
        val t = tickets[id] ?: throw Refused(404, "票据无效或已过期")
        val state = stateOf(t)
        return JSONObject().put("status", state).put("scanned", t.scanner != null)
            .put("confirmed", t.status == "confirmed" || t.status == "completed").put("ready", state == "confirmed")
    }

    /** The ticket named in [b], refused when unknown or expired. */
    private fun ticketIn(b: JSONObject): Ticket {
        val t = tickets[b.optString("ticket")] ?: throw Refused(404, "票据无效或已过期")
        if (stateOf(t) == "expired") throw Refused(410, "票据无效或已过期")
        return t
    }

    private fun stateRefusal(state: String): Refused = when (state) {
        "waiting" -> Refused(409, "二维码尚未扫描")
        "scanned" -> Refused(409, "尚未确认登录")
        "confirmed" -> Refused(409, "已确认，请勿重复操作")
        "cancelled" -> Refused(409, "登录已取消")
        else -> Refused(409, "二维码已使用")
    }

    private fun qrScan(me: Session, b: JSONObject): JSONObject {
        val t = ticketIn(b)
        if (t.status != "waiting" && t.status != "scanned") throw stateRefusal(t.status)
        if (t.scanner != null && t.scanner !== me.account) throw Refused(403, "二维码已被其他账号扫描")
        t.status = "scanned"; t.scanner = me.account
        val a = me.account
        val oauth = t.client.type == "oauth"
        return JSONObject().put("status", t.status)
            .put("account", JSONObject().put("nickname", a.nickname).put("userName", a.userName).put("avatar", a.avatar ?: JSONObject.NULL).put("userID", a.userId))
            .put("target", JSONObject().put("intentLabel", if (oauth) "授权登录" else "登录").put("name", t.client.name)
                .put("type", if (oauth) "oauth" else "platform").put("icon", t.client.icon ?: JSONObject.NULL)
                .put("homeUrl", t.client.homeUrl ?: JSONObject.NULL).put("scopeLabels", JSONArray(t.scopes.map { scopeLabel(it) })))
            .put("scopes", JSONArray(t.scopes))
    }

    private fun qrConfirm(me: Session, b: JSONObject): JSONObject {
        val t = ticketIn(b)
        if (t.scanner != null && t.scanner !== me.account) throw Refused(403, "二维码已被其他账号扫描")
        when (b.optString("action").ifBlank { "confirm" }) {
            "cancel" -> {
                if (t.status == "cancelled" || t.status == "completed") throw stateRefusal(t.status)
                t.status = "cancelled"
            }
            "confirm" -> {
                if (t.status != "scanned") throw stateRefusal(t.status)
                t.status = "confirmed"
                if (t.client.type == "oauth") {
                    val g = grants.firstOrNull { it.account === me.account && it.client === t.client }
                    if (g == null) grants += Grant(++ids, me.account, t.client, t.scopes.toMutableSet(), now())
                    else { g.scopes += t.scopes; g.grantedAt = now() }
                }
            }
            else -> throw Refused(400, "不支持的操作")
        }
        return JSONObject().put("status", t.status)
    }

    private fun qrComplete(client: Client, b: JSONObject, device: String, ip: String): JSONObject {
        val t = ticketIn(b)
        if (t.client !== client) throw Refused(403, "票据不属于该客户端")
        if (t.status != "confirmed") throw stateRefusal(t.status)
        t.status = "completed"
        return tokenData(openSession(t.scanner!!, client, device, ip, t.scopes.joinToString(" ")))
    }

    // ---- JSON shapes and helpers ---------------------------------------------------------------

    private fun userJson(a: Account): JSONObject = JSONObject().put("userID", a.userId).put("userName", a.userName)
        .put("nickname", a.nickname).put("avatar", a.avatar ?: JSONObject.NULL).put("email", a.email)
        .put("phone", a.phone ?: JSONObject.NULL)
        .put("phoneMasked", a.phone?.let { if (it.length >= 7) it.take(3) + "****" + it.takeLast(4) else it } ?: JSONObject.NULL)

    private fun tokenData(s: Session): JSONObject = JSONObject().put("access_token", s.access).put("refresh_token", s.refresh)
        .put("expires_in", s.accessSeconds).put("userID", s.account.userId).put("scope", s.scope)
        .put("user", userJson(s.account)).put("userPerms", JSONArray(s.account.perms))

    private fun profile(s: Session): JSONObject = JSONObject().put("user", userJson(s.account))
        .put("userPerms", JSONArray(s.account.perms)).put("scope", s.scope)
        .put("session", JSONObject().put("sessionId", s.id).put("device", s.device).put("location", s.location)
            .put("time", fmt(s.createdAt)).put("expiresAt", fmt(s.refreshExpiresAt)))

    private fun scopeLabel(scope: String) = when (scope) {
        "profile" -> "获取你的昵称和头像"
        "email" -> "获取你的邮箱地址"
        "phone" -> "获取你的手机号"
        "openid" -> "获取你的账号标识"
        else -> scope
    }

    private fun email(raw: String): String {
        val e = raw.trim()
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(e)) throw Refused(400, "邮箱格式不正确")
        return e
    }

    private fun strongPassword(p: String): String {
        if (p.length !in 8..20 || p.none { it.isUpperCase() } || p.none { it.isLowerCase() } || p.none { it.isDigit() })
            throw Refused(400, "密码需 8-20 位，且同时包含大小写字母与数字")
        return p
    }

    private fun codeKey(target: String, scene: String) = target.trim().lowercase() + "|" + scene

    private fun validCode(target: String, scene: String, given: String, message: String): Code {
        val c = codes[codeKey(target, scene)]
        if (c == null || c.used || now() >= c.expiresAt || c.code != given.trim()) throw Refused(400, message)
        return c
    }

    private fun fmt(ms: Long): String =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))

    private fun hex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** The "file" part of a multipart body: its Content-Type and bytes. */
    private fun filePart(body: ByteArray, contentType: String): Pair<String, ByteArray>? {
        val boundary = contentType.substringAfter("boundary=", "").substringBefore(';').trim().trim('"')
        if (boundary.isEmpty()) return null
        val delim = "--$boundary".toByteArray()
        var at = indexOf(body, delim, 0)
        while (at >= 0) {
            val start = at + delim.size
            if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) return null
            val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            if (headEnd < 0) return null
            val next = indexOf(body, "\r\n--$boundary".toByteArray(), headEnd + 4)
            if (next < 0) return null
            val headers = String(body, start, headEnd - start, Charsets.UTF_8)
            if (Regex("(^|[;\\s])name=\"file\"").containsMatchIn(headers)) {
                val type = headers.lines().firstOrNull { it.trim().startsWith("Content-Type:", true) }
                    ?.substringAfter(':')?.trim() ?: "application/octet-stream"
                return type to body.copyOfRange(headEnd + 4, next)
            }
            at = next + 2
        }
        return null
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }
}

/** Runs the stand-in alone: `main [email password [nickname]]` adds that account and prints the base URL. */
fun main(args: Array<String>) {
    val passport = PassportStandIn().start()
    if (args.size >= 2) {
        val a = passport.addAccount(args[0], args[1], args.getOrElse(2) { "" })
        println("[passport stand-in] account ${a.email} (userName ${a.userName}, userID ${a.userId})")
    }
    println("[passport stand-in] listening at ${passport.baseUrl}")
    Thread.currentThread().join()
}
