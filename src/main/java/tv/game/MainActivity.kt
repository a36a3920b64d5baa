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
    private var forService: Intent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initHttp()
        initDownLoader()
        FirebaseAuth.getInstance().firebaseAuthSettings.setAppVerificationDisabledForTesting(false);
    }

    private fun initHttp() {
        QupaiHttpFinal.getInstance().initOkHttpFinal()
    }
    private fun initDownLoader() {
        DownloaderManager.getInstance().init(this);
    }
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Kept in the companion object so ForegroundService can reach Dart; it is replaced each
        // time an engine is configured.
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, methodChannelName)
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, methodChannelStartStopName)
                .setMethodCallHandler { call, result ->
                    if (call.method == "start") {
                        val title = call.argument<String>("title")
                        val message = call.argument<String>("message")
                        val cloudFunctionApiUrl = call.argument<String>("cloudFunctionApiUrl")
                        val actionText = call.argument<String>("actionText")

                        // Kept in a field so "stop" stops the service started by the last "start";
                        // "stop" before any "start" does nothing.
                        forService = Intent(this, ForegroundService::class.java);
                        forService!!.putExtra("title", title);
                        forService!!.putExtra("message", message);
                        forService!!.putExtra("cloudFunctionApiUrl", cloudFunctionApiUrl)
                        forService!!.putExtra("actionText", actionText)

                        startService()
                        // Returns the message text to Dart as the call's result.
                        result.success(message)
                    } else if (call.method == "stop") {
                        forService?.let { stopService(it) }
                        result.success(null)
                    } else {
                        result.notImplemented()
                    }
                }
    }

    private fun startService() {
        // From API 26, a background start must go through startForegroundService, and the service
        // then has to call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(forService)
        } else {
            startService(forService)
        }
    }

    companion object {
        var channel: MethodChannel? = null
    }
}
