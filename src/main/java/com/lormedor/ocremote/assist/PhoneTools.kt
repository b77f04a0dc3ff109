package com.lormedor.ocremote.assist

import android.content.Intent
import android.net.Uri
import com.lormedor.ocremote.App

/** Things the phone does for the agent and its tools. */
object PhoneTools {
    /** Opens [url] in the phone's browser (or the app that handles it). */
    fun openLink(url: String) {
        val app = App.instance
        runCatching {
            app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
