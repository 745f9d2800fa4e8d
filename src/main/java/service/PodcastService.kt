package service

import android.app.Service
import android.content.Intent
import android.os.IBinder

class PodcastService : Service() {
    override fun onBind(intent: Intent?): IBinder? = TODO()
}
