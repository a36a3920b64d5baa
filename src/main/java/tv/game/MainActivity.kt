/*
 * Hosts the Flutter UI and connects it to the call foreground service. On creation it initialises
 * QupaiHttpFinal and DownloaderManager and sets a Firebase Auth testing flag. When the engine is
 * configured, it publishes the "tv.game" channel so the service can call into Dart. On a second
 * channel it handles "start" by launching ForegroundService with the call's arguments, and "stop"
 * by stopping the intent that was last started.
 */
package tv.game

import android.content.Intent
import android.os.Build
import android.os.Bundle
import com.aliyun.common.httpfinal.QupaiHttpFinal
import com.aliyun.svideo.downloader.DownloaderManager
import com.google.firebase.auth.FirebaseAuth
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    private val methodChannelName = "tv.game"
    private val methodChannelStartStopName = "tv.game.foregroundService"
    /**
     * Kept so "stop" can stop the service that the last "start" launched; it stays null until
     * then, so an early "stop" does nothing.
     */
    private var serviceIntent: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initHttp()
        initDownloader()
        FirebaseAuth.getInstance().firebaseAuthSettings.setAppVerificationDisabledForTesting(false);
    }

    private fun initHttp() {
        QupaiHttpFinal.getInstance().initOkHttpFinal()
    }
    private fun initDownloader() {
        DownloaderManager.getInstance().init(this);
    }
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, methodChannelName)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, methodChannelStartStopName)
                .setMethodCallHandler { call, result ->
                    if (call.method == "start") {
                        val title = call.argument<String>("title")
                        val message = call.argument<String>("message")
                        val cloudFunctionApiUrl = call.argument<String>("cloudFunctionApiUrl")
                        val actionText = call.argument<String>("actionText")

                        serviceIntent = Intent(this, ForegroundService::class.java);
                        serviceIntent!!.putExtra("title", title);
                        serviceIntent!!.putExtra("message", message);
                        serviceIntent!!.putExtra("cloudFunctionApiUrl", cloudFunctionApiUrl)
                        serviceIntent!!.putExtra("actionText", actionText)

                        startService()
                        // Answers Dart with the message argument, which is null if Dart did not
                        // pass one.
                        result.success(message)
                    } else if (call.method == "stop") {
                        serviceIntent?.let { stopService(it) }
                        result.success(null)
                    } else {
                        result.notImplemented()
                    }
                }
    }

    private fun startService() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O the started service must soon call startForeground, which
            // ForegroundService does in onStartCommand.
            startForegroundService(serviceIntent)
        } else {
            startService(serviceIntent)
        }
    }

    companion object {
        /**
         * Static so ForegroundService can reach Dart without holding the activity; it is replaced
         * each time an engine is configured.
         */
        var channel: MethodChannel? = null
    }
}
