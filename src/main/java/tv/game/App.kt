/*
 * Installs the application as the process-wide default handler for uncaught exceptions and, on
 * Android O and later, creates the high-importance "messages" notification channel. When a crash
 * reaches uncaughtException, it reads a log file path from the Flutter shared-preferences store.
 * If a path is set, it appends a timestamped record there, then passes the exception on to the
 * earlier handler.
 */
package tv.game

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import io.flutter.app.FlutterApplication
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class App : FlutterApplication(), Thread.UncaughtExceptionHandler {
    // The handler set before App; it ends the process.
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    override fun onCreate() {
        super.onCreate()
        // Read before replacing it so uncaughtException can delegate to it; swapping these two
        // lines would make this lookup return App itself.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this);
        // ForegroundService posts its call notification in this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                    NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_HIGH))
        }
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        val rawFlutterPrefs = applicationContext.getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE)
        val logPath = rawFlutterPrefs.getString("flutter.logFile", "")
        if (logPath.isNullOrEmpty()) {
            previousHandler?.uncaughtException(t, e)
            return
        }

        val errorMessage = e.message ?: ""
        val timeStamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ").format(Date())
        val traceString = e.stackTraceToString()
        val targetFile = File(logPath)
        // The three lines share one timestamp of minute resolution with a zone offset, and the
        // trace comes after the message.
        targetFile.appendText("$timeStamp: Fatal error:\n" +
                "$timeStamp: $errorMessage\n" +
                "$timeStamp: $traceString\n")
        previousHandler?.uncaughtException(t, e)
    }
}
