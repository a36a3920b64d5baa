// Stand-in for the Aliyun short-video SDK's downloader (not served): it only keeps its context.
package com.aliyun.svideo.downloader

import android.content.Context

object DownloaderManager {
    fun getInstance() = this
    var context: Context? = null
        private set

    fun init(context: Context) {
        this.context = context
    }
}
