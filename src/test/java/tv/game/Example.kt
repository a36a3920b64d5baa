package tv.game

import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The README's start: Robolectric launches MainActivity and this class plays the Dart side.
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        MethodChannel(activity.flutterEngine!!.dartExecutor.binaryMessenger, "tv.game")
                .setMethodCallHandler { call, result -> println("Dart received: ${call.method}"); result.success(null) }
        println("start -> " + dart(activity, "start", mapOf("title" to "Game night", "message" to "In a call",
                "cloudFunctionApiUrl" to "http://localhost/leave", "actionText" to "Leave call")))
        // Android starts the service that MainActivity asked for; then the button is pressed.
        val service = Robolectric.buildService(ForegroundService::class.java,
                shadowOf(activity.application).nextStartedService).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        println("notification: ${notification.extras.getString("android.title")}, " +
                "${notification.extras.getString("android.text")}, button ${notification.actions[0].title}")
        service.withIntent(shadowOf(notification.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        dart(activity, "stop", null)
        println("stopped: " + shadowOf(activity.application).nextStoppedService.component!!.className)
    }
}

// Dart's call on tv.game.foregroundService, returning its result.
fun dart(activity: MainActivity, method: String, arguments: Any?): Any? {
    var answer: Any? = null
    MethodChannel(activity.flutterEngine!!.dartExecutor.binaryMessenger, "tv.game.foregroundService")
            .invokeMethod(method, arguments, object : MethodChannel.Result {
                override fun success(result: Any?) { answer = result }
                override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
                override fun notImplemented() {}
            })
    return answer
}
