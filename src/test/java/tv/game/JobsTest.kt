/*
 * Robolectric tests of the app's native side. They cover crash logging, SDK set-up at launch, and
 * starting and stopping ForegroundService over "tv.game.foregroundService". They also check the
 * call notification, delivery of leaveCall to Dart over "tv.game", and the GET sent when the task
 * is swiped away. Each launch() builds a fresh MainActivity with its own engine. startCall chains
 * "start" with building the service from the intent that call queued.
 */
package tv.game

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import com.aliyun.common.httpfinal.QupaiHttpFinal
import com.aliyun.svideo.downloader.DownloaderManager
import com.google.firebase.auth.FirebaseAuth
import com.sun.net.httpserver.HttpServer
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * Shared application whose shadow records started and stopped service intents.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * No cloudFunctionApiUrl here; startCall adds it per test.
     */
    private val args = mapOf("title" to "Game night", "message" to "In a call", "actionText" to "Leave call")

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun startService(intent: Intent) =
            Robolectric.buildService(ForegroundService::class.java, intent).create().startCommand(0, 1).get()

    private fun startCall(url: String): ForegroundService {
        // "start" answers with the message it was given.
        assertEquals("In a call", dart(launch(), "start", args + ("cloudFunctionApiUrl" to url)))
        return startService(shadowOf(app).nextStartedService)
    }

    @Test
    fun crashIsAppendedToTheSavedLogFileAndSkippedWithoutOne() {
        val passedOn = mutableListOf<String?>()
        // Set before app.onCreate so the app's handler, installed there, is seen passing each
        // crash on to it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> passedOn.add(e.message) }
        app.onCreate()
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        // No log path is saved yet, so nothing is written, but the error is still passed on.
        handler.uncaughtException(Thread.currentThread(), IllegalStateException("no path"))

        val log = File.createTempFile("crash", ".log").apply { writeText("earlier\n") }
        app.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.logFile", log.path).commit()
        handler.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        // The ^earlier anchor proves the log is appended, not overwritten. The backreference \1
        // forces all three new lines to share the first line's prefix.
        assertTrue(Regex("^earlier\n(.+): Fatal error:\n\\1: boom\n\\1: java.lang.IllegalStateException: boom\n")
                .containsMatchIn(log.readText()))
        assertEquals(listOf("no path", "boom"), passedOn)
    }

    @Test
    fun launchSetsUpTheSdks() {
        // Launch must hand the activity itself to the downloader.
        assertSame(launch(), DownloaderManager.getInstance().context)
        assertTrue(QupaiHttpFinal.getInstance().initialized)
        // The stub's setting starts null, so false shows launch called
        // setAppVerificationDisabledForTesting(false).
        assertEquals(false, FirebaseAuth.getInstance().firebaseAuthSettings.appVerificationDisabled)
    }

    @Test
    fun stopStopsTheStartedServiceAndNothingBeforeAStart() {
        val activity = launch()
        // A stop before any start must queue no stopped service.
        dart(activity, "stop", null)
        assertNull(shadowOf(app).nextStoppedService)
        dart(activity, "start", args)
        val started = shadowOf(app).nextStartedService
        dart(activity, "stop", null)
        // Components are compared because the start and stop intents are separate objects.
        assertEquals(started.component, shadowOf(app).nextStoppedService.component)
    }

    @Test
    fun startedServiceGoesForegroundWithTheCallNotification() {
        // An empty URL suffices, since building the notification sends no request.
        val service = shadowOf(startCall(""))
        val notification = service.lastForegroundNotification
        assertEquals(101, service.lastForegroundNotificationId)
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("messages"))
        assertEquals("messages", notification.channelId)
        assertEquals("Game night", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("In a call", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Leave call", notification.actions[0].title)
        // The button's PendingIntent targets ForegroundService with action leaveCall, while
        // tapping the notification opens MainActivity.
        val leave = shadowOf(notification.actions[0].actionIntent).savedIntent
        assertEquals("leaveCall", leave.action)
        assertEquals(ForegroundService::class.java.name, leave.component!!.className)
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun leaveCallReachesDartAndIsSkippedBeforeAnEngine() {
        val leave = Intent(app, ForegroundService::class.java).setAction("leaveCall")
        // With no channel, as before any activity has configured an engine, this start must not
        // throw.
        MainActivity.channel = null
        startService(leave)

        val received = mutableListOf<String>()
        // A handler on the newly launched activity's messenger must receive exactly the one
        // leaveCall from the second start.
        MethodChannel(launch().flutterEngine!!.dartExecutor.binaryMessenger, "tv.game")
                .setMethodCallHandler { call, result -> received.add(call.method); result.success(null) }
        startService(leave)
        assertEquals(listOf("leaveCall"), received)
    }

    @Test
    fun swipeFromRecentsSendsTheGetAndStopsTheService() {
        val got = CountDownLatch(1)
        // Port 0 takes any free port, and the context counts down only for a GET.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/leave") { if (it.requestMethod == "GET") got.countDown(); it.sendResponseHeaders(200, -1); it.close() }
        server.start()
        val service = startCall("http://127.0.0.1:${server.address.port}/leave")
        service.onTaskRemoved(null)
        // Waits up to 10 seconds for the GET; a timeout gives false and fails.
        assertTrue(got.await(10, TimeUnit.SECONDS))
        server.stop(0)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
