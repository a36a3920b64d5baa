// Stand-in for the Aliyun short-video SDK's HTTP set-up (not served): it only keeps that it was set up.
package com.aliyun.common.httpfinal

object QupaiHttpFinal {
    fun getInstance() = this
    var initialized = false
        private set

    fun initOkHttpFinal() {
        initialized = true
    }
}
