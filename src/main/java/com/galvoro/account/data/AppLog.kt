/*
 * Keeps a process-wide, bounded, in-memory list of timestamped lines that log appends to, snapshot
 * copies and dump renders as shareable text. The list and the shared SimpleDateFormat each use
 * their own lock, since SimpleDateFormat is not thread-safe.
 */
package com.galvoro.account.data

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.Locale

/**
 * 进程内环形日志缓冲：网络请求等事件记在这里（最多保留最近 400 条）。
 */
object AppLog {
    private const val MAX_ENTRIES = 400
    private val buffer = Collections.synchronizedList(ArrayList<String>())
    private val timeFormat = SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA)

    fun log(tag: String, message: String) {
        val line = "${synchronized(timeFormat) { timeFormat.format(Date()) }}  [$tag]  $message"
        buffer.add(line)
        // Oldest lines are dropped under the list's lock, so after 401 adds the size is 400 and
        // the first entry is gone.
        synchronized(buffer) {
            while (buffer.size > MAX_ENTRIES) buffer.removeAt(0)
        }
    }

    /**
     * The copy is taken under the lock so callers can iterate it while other threads keep logging.
     */
    fun snapshot(): List<String> = synchronized(buffer) { ArrayList(buffer) }

    fun clear() = synchronized(buffer) { buffer.clear() }

    /** 把一段自定义头部 + 当前日志缓冲拼成可分享的整段文本。 */
    fun dump(header: String): String = buildString {
        append(header).append('\n')
        val lines = snapshot()
        append("—— 运行日志（最近 ${lines.size} 条）——\n")
        if (lines.isEmpty()) append("（暂无记录）") else lines.forEach { append(it).append('\n') }
    }
}
