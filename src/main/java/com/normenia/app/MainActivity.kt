package com.normenia.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

/**
 * The chat: starts IrcService, binds to it and shows its IrcClient. Opened from the login it connects once
 * with the values it was given; opened from the notification it shows the running client.
 */
class MainActivity : ComponentActivity() {
    private lateinit var radioPlayer: RadioPlayer
    private var ircClient by mutableStateOf<IrcClient?>(null)
    private var login: Intent? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val client = (binder as IrcService.IrcBinder).getService().ircClient
            login?.run {
                // A port that is not a number falls back to the client's default, 6667.
                val port = getStringExtra(EXTRA_PORT)?.toIntOrNull() ?: 6667
                client.connect(getStringExtra(EXTRA_NICK)!!, getStringExtra(EXTRA_PASSWORD),
                    getStringExtra(EXTRA_SERVER)!!, port, getStringExtra(EXTRA_CHANNEL)!!)
            }
            login = null
            ircClient = client
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            ircClient = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        radioPlayer = RadioPlayer(this)
        login = intent.takeIf { savedInstanceState == null && it.hasExtra(EXTRA_NICK) }
        val service = Intent(this, IrcService::class.java)
        ContextCompat.startForegroundService(this, service)
        bindService(service, connection, Context.BIND_AUTO_CREATE)
        setContent {
            ircClient?.let { ChatScreen(it, radioPlayer) }
        }
    }

    override fun onDestroy() {
        unbindService(connection)
        radioPlayer.release()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_NICK = "nick"
        const val EXTRA_PASSWORD = "password"
        const val EXTRA_SERVER = "server"
        const val EXTRA_PORT = "port"
        const val EXTRA_CHANNEL = "channel"
    }
}
