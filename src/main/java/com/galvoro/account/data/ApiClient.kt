/*
 * Sends JSON or multipart requests on the IO dispatcher and turns each reply into a parsed
 * JSONObject or an ApiException. Both request and uploadAvatar go through open, which builds the
 * URL, sets the headers and auth, and writes any body. They then read the stream that matches the
 * status with readAll and check it with parse, and they disconnect the connection in finally. The
 * URL base comes from the galvoro.baseUrl system property when it is set, otherwise from BASE_URL,
 * and context is used only for the Basic credentials fallback.
 */
package com.galvoro.account.data

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 极简 HTTP 客户端：基于标准库 HttpURLConnection。
 *
 * - 请求体/响应均为 JSON；
 * - 有 Bearer token 时放在 Authorization 头，否则用 Basic 客户端鉴权。
 */
class ApiClient(private val context: Context) {

    /**
     * 发起一次请求（可附带查询参数），返回**已解析好**的 JSON 对象：
     * 解析 + `code != 0` 判错全集中在这里，调用方拿到的 data 永远非空、或直接抛错。
     */
    suspend fun request(
        path: String,
        method: String = "GET",
        body: JSONObject? = null,
        token: String? = null,
        query: Map<String, String> = emptyMap(),
    ): JSONObject = withContext(Dispatchers.IO) {
        // A null body means no request body is written and no Content-Type header is sent.
        val bytes = body?.toString()?.toByteArray(Charsets.UTF_8)
        AppLog.log("HTTP", "$method $path")
        val conn = open(
            path, method, token,
            if (bytes != null) "application/json; charset=utf-8" else null, bytes, query,
        )
        try {
            val status = conn.responseCode
            // For status 400 or above, HttpURLConnection throws on inputStream, so errorStream is
            // read to keep the server's JSON message; a null stream becomes "", which parse then
            // reports as a server error.
            val raw = readAll(if (status >= 400) conn.errorStream else conn.inputStream)
            val data = parse(conn, raw)
            AppLog.log("HTTP", "$method $path → ok")
            data
        } catch (e: ApiException) {
            AppLog.log("HTTP", "$method $path → 失败 ${e.code} ${e.message}")
            throw e
        } finally {
            conn.disconnect()
        }
    }

    /**
     * 头像上传专用（multipart/form-data）：字段名 `file`。有 Bearer token 时用它，
     * 没有时退回 Basic 客户端鉴权。
     */
    suspend fun uploadAvatar(
        bytes: ByteArray,
        fileName: String,
        mime: String,
        bearer: String?,
    ): JSONObject = withContext(Dispatchers.IO) {
        // nanoTime makes the boundary differ per call, so it is unlikely to appear inside the
        // image bytes.
        val boundary = "----GalvoroBoundary${System.nanoTime()}"
        val preamble = buildString {
            append("--").append(boundary).append("\r\n")
            append("Content-Disposition: form-data; name=\"file\"; filename=\"")
                .append(fileName).append("\"\r\n")
            append("Content-Type: ").append(mime).append("\r\n\r\n")
        }.toByteArray(Charsets.UTF_8)
        val epilogue = ("\r\n--$boundary--\r\n").toByteArray(Charsets.UTF_8)
        // The whole body is built in memory so that its exact size can be given to
        // setFixedLengthStreamingMode in open.
        val full = ByteArrayOutputStream().apply {
            write(preamble); write(bytes); write(epilogue)
        }.toByteArray()

        AppLog.log("HTTP", "POST /api/direct/avatar (${bytes.size} bytes)")
        val conn = open(
            "/api/direct/avatar", "POST", bearer,
            "multipart/form-data; boundary=$boundary", full,
        )
        try {
            val status = conn.responseCode
            val raw = readAll(if (status >= 400) conn.errorStream else conn.inputStream)
            parse(conn, raw)
        } finally {
            conn.disconnect()
        }
    }

    /** 打开并配置好鉴权 + header 的连接；body != null 时把它写进请求体。 */
    private fun open(
        path: String,
        method: String,
        bearer: String? = null,
        contentType: String? = null,
        body: ByteArray? = null,
        query: Map<String, String> = emptyMap(),
    ): HttpURLConnection {
        // Example: path "/a?x=1" with query {k to "v w"} gives "/a?x=1&k=v+w", because URLEncoder
        // encodes a space as "+".
        val queryString = if (query.isEmpty()) {
            ""
        } else {
            // 路径里已带 ? 时用 & 续接查询参数。
            val separator = if (path.contains('?')) "&" else "?"
            separator + query.entries.joinToString("&") { (key, value) ->
                "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
            }
        }
        val url = URL("${System.getProperty("galvoro.baseUrl") ?: BASE_URL}$path$queryString")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = CONNECT_TIMEOUT
            readTimeout = READ_TIMEOUT
            // Redirects are not followed, so a 3xx reply reaches parse as it is.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9")
            setRequestProperty("User-Agent", "MyGalvoro-Android/1.0 (Android)")
            setRequestProperty(
                "Authorization",
                if (bearer != null) "Bearer $bearer" else Credentials.basicHeader(context),
            )
            if (contentType != null) setRequestProperty("Content-Type", contentType)
        }
        if (body != null) {
            conn.doOutput = true
            // The declared length must match the bytes written exactly, or the write fails.
            conn.setFixedLengthStreamingMode(body.size)
            conn.outputStream.use { it.write(body) }
        }
        return conn
    }

    private fun readAll(stream: InputStream?): String {
        if (stream == null) return ""
        return stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
    }

    /** 解析响应 JSON 并判错：网络层抛 ApiException，业务层（code != 0）也抛带 message 的 ApiException（UI 直接展示）。 */
    private fun parse(conn: HttpURLConnection, raw: String): JSONObject {
        val status = conn.responseCode
        // When the body is not valid JSON, code and httpStatus are both the HTTP status.
        val root = runCatching { JSONObject(raw) }.getOrElse {
            // JSONException 属于 java.lang.Exception，runCatching 能接住。
            throw ApiException(status, "服务器返回异常（HTTP $status）", status)
        }
        // A missing "code" defaults to the HTTP status, so a 200 reply without code fails with
        // code 200, and status 400 or above fails even with code 0. Example: HTTP 401 with
        // {"message":"x"} throws ApiException(401, "x", 401), whose isAuthError is true.
        val code = root.optInt("code", status)
        if (code != 0 || status >= 400) {
            val message = root.optString("message").ifBlank { "请求失败（$code）" }
            throw ApiException(code, message, httpStatus = status)
        }
        return root
    }

    companion object {
        const val BASE_URL = "https://passport.acme.example"
        private const val CONNECT_TIMEOUT = 20_000
        private const val READ_TIMEOUT = 25_000
    }
}
