/*
 * Shows the call's ongoing foreground notification and sends its leave action back to Dart. A
 * start intent from MainActivity carries a title, message, action text and URL. The notification's
 * action button sends an intent with action "leaveCall" back to this same service, which then
 * invokes "leaveCall" on MainActivity's shared channel. When the app's task is removed, the stored
 * URL is requested with a GET and the service stops itself.
 */
package tv.game

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import io.flutter.plugin.common.MethodChannel

class ForegroundService : Service() {
    /**
     * Set on each start that is not a leave action and read in onTaskRemoved, so it holds the URL
     * from the most recent start intent.
     */
    private var cloudFunctionApiUrl: String? = ""

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            if (intent.action.equals("leaveCall")) {
                println("exiting")
                // channel stays null until MainActivity has configured its Flutter engine; in that
                // case the safe call sends nothing to Dart.
                MainActivity.channel?.invokeMethod("leaveCall", "", object : MethodChannel.Result {
                    override fun success(result: Any?) {
                        println("successfully went to dart");
                    }

                    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                        println(errorDetails);
                    }

                    override fun notImplemented() {
                        println("not implememted");
                    }
                })
            } else {
                val title = intent.getStringExtra("title")
                val message = intent.getStringExtra("message")
                val actionText = intent.getStringExtra("actionText")
                this.cloudFunctionApiUrl = intent.getStringExtra("cloudFunctionApiUrl")

                val callIntent = Intent(this, ForegroundService::class.java)
                callIntent.action = "leaveCall"
                // Request code 101 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for
                // this service, so the button carries the newly built intent.
                val leaveCallIntent = PendingIntent.getService(this, 101, callIntent, PendingIntent.FLAG_CANCEL_CURRENT)

                val notificationBuilder = NotificationCompat.Builder(this, "messages")
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setUsesChronometer(true).setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory("call")
                        .addAction(R.drawable.ic_launcher, actionText, leaveCallIntent)
                        .setColor(Color.GREEN)
                        .setContentIntent(PendingIntent.getActivity(this, 0,
                                Intent(this, MainActivity::class.java), 0))
                val notification = notificationBuilder.build()
                // Notification id 101 is reused, so a later start updates the same notification
                // instead of adding a second one.
                startForeground(101, notification);
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val queue = Volley.newRequestQueue(this)
        val stringRequest = StringRequest(
                Request.Method.GET, this.cloudFunctionApiUrl,
                { System.out.print("response"); queue.stop() },
                { System.out.print("err"); queue.stop() })
        queue.add(stringRequest)
        println("removing from firebase");
        Log.i("BackgroundService", "onTaskRemoved")
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }
}
