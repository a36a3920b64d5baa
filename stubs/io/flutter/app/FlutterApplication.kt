// Stand-in for the Flutter embedding's FlutterApplication (the Flutter engine is a host, not rebuilt).
package io.flutter.app

import android.app.Application

open class FlutterApplication : Application()
