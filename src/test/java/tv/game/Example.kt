/*
 * Walks the whole flow once under Robolectric and prints each step. A handler on "tv.game" plays
 * the Dart side, and the dart helper sends calls on "tv.game.foregroundService". Along the way,
 * "start" queues a ForegroundService intent, and the service is built from that queued intent. Its
 * notification's button intent is replayed, then the test calls "stop" and simulates a swipe from
 * recents. Last, an error is fed to the app's crash handler after a log path has been saved.
 */
package tv.game

import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The README's start, with this class as the Dart side.
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Whatever the app sends to Dart on "tv.game", such as leaveCall from the notification
        // button, is printed here.
        MethodChannel(activity.flutterEngine!!.dartExecutor.binaryMessenger, "tv.game")
                .setMethodCallHandler { call, result -> println("Dart received: ${call.method}"); result.success(null) }
        println("start -> " + dart(activity, "start", mapOf("title" to "Game night", "message" to "In a call",
                "cloudFunctionApiUrl" to "http://localhost/leave", "actionText" to "Leave call")))
        // nextStartedService takes the intent that "start" queued, so this must come after the
        // start call.
        val service = Robolectric.buildService(ForegroundService::class.java,
                shadowOf(activity.application).nextStartedService).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        println("notification: ${notification.extras.getString("android.title")}, button ${notification.actions[0].title}")
        // Replays the button's saved intent, with action "leaveCall", as a second start command.
        service.withIntent(shadowOf(notification.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        dart(activity, "stop", null)
        println("stopped: " + shadowOf(activity.application).nextStoppedService.component!!.className)
        // Swiping from recents calls onTaskRemoved, which per JobsTest sends a GET to
        // cloudFunctionApiUrl and stops the service itself.
        service.get().onTaskRemoved(null)
        println("swiped, stopped itself: " + shadowOf(service.get()).isStoppedBySelf)
        val log = java.io.File.createTempFile("crash", ".log")
        // The crash handler reads its log path from this entry, and commit() writes it
        // synchronously before the crash below.
        activity.getSharedPreferences("FlutterSharedPreferences", 0).edit().putString("flutter.logFile", log.path).commit()
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), Error("demo"))
        // The temp file starts empty, so the first two lines are the "<prefix>: Fatal error:"
        // header and "<prefix>: demo".
        println(log.readLines().take(2))
    }
}

// Dart's call on tv.game.foregroundService, returning its result.
fun dart(activity: MainActivity, method: String, arguments: Any?): Any? {
    // Holds the success value; a null result means error, notImplemented (no handler on the
    // channel), success(null) or a reply arriving after return.
    var answer: Any? = null
    // The stub runs the handler synchronously, so answer is already set when this returns.
    MethodChannel(activity.flutterEngine!!.dartExecutor.binaryMessenger, "tv.game.foregroundService")
            .invokeMethod(method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) { answer = result }
                override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
                override fun notImplemented() {}
            })
    return answer
}
