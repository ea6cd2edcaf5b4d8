/*
 * Installs a process-wide handler for uncaught exceptions that writes a crash report to a fixed
 * file in the app's private files directory. The report holds the time, device, OS version, thread
 * name and stack trace. The handler also logs a one-line summary through AppLog, then passes the
 * exception on to whichever handler was set before. On a later launch, pending reads the report
 * back and clear deletes it.
 */
package com.galvoro.account.data

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 轻量崩溃捕获：安装全局异常处理器，把未被捕获的崩溃堆栈写入应用私有目录的文件。
 */
object CrashReporter {

    private const val FILE_NAME = "last-crash.txt"

    /** 接管默认异常处理器，写完崩溃记录后再交给原处理器。 */
    fun install(context: Context) {
        // The application context is kept because the handler lambda lives for the whole process.
        val appContext = context.applicationContext
        // Captured before replacing, so the crash still reaches the earlier handler; if it is
        // null, nothing is chained.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            try {
                val sb = StringBuilder()
                sb.append("时间：").append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())).append('\n')
                sb.append("设备：").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
                sb.append("系统：Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")").append('\n')
                sb.append("线程：").append(thread.name).append("\n\n")
                sb.append(Log.getStackTraceString(ex))
                // writeText overwrites the file, so only the latest crash survives.
                file(appContext).writeText(sb.toString())
                // 同时记一条崩溃日志
                AppLog.log("CRASH", "${ex.javaClass.simpleName}: ${ex.message ?: ""}")
            } catch (_: Throwable) {
                // 忽略，避免崩溃处理本身抛错
            }
            // 交还原处理器处理
            previous?.uncaughtException(thread, ex)
        }
    }

    private fun file(context: Context) = File(context.filesDir, FILE_NAME)

    /** 取出上次崩溃记录内容；无则返回 null。 */
    fun pending(context: Context): String? {
        val f = file(context)
        // A read failure yields null, the same as having no file.
        return if (f.exists()) runCatching { f.readText() }.getOrNull() else null
    }

    fun clear(context: Context) {
        // A failed delete is ignored, so pending may return the same report again.
        runCatching { file(context).delete() }
    }
}
