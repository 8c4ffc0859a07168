// Stands in for the app's backend, which cannot be had here: its socket.io server (netty-socketio,
// Engine.IO 3, which the app's socket.io-client 1.0 speaks). It takes send_user_info and answers
// with index (the cars near the user); the backend sends service_provider_not_selected and
// receiving_notification through it.
package backend

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIOServer
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal class Sockets(private val backend: Backend, port: Int) {

    private val server = SocketIOServer(Configuration().apply {
        hostname = "127.0.0.1"
        this.port = port
        socketConfig.isReuseAddress = true
    })

    /** What each connected client last said in send_user_info. */
    private val infos = ConcurrentHashMap<UUID, Map<String, String>>()

    init {
        // The app sends the user as a JSON text, not as an object.
        server.addEventListener("send_user_info", Any::class.java) { client, data, _ ->
            val info = (if (data is String) gson.fromJson(data, Map::class.java) else data as Map<*, *>)
                .entries.associate { it.key.toString() to it.value.toString() }
            infos[client.sessionId] = info
            synchronized(backend) { backend.userInfos += info }
            sendIndex(client)
        }
        server.addDisconnectListener { infos.remove(it.sessionId) }
        server.start()
    }

    private fun sendIndex(client: SocketIOClient) {
        val info = infos[client.sessionId] ?: return
        client.sendEvent("index", backend.nearbyCars(info["latitude"]?.toDoubleOrNull(), info["longitude"]?.toDoubleOrNull()))
    }

    fun sendIndex() = server.allClients.forEach { sendIndex(it) }

    /**
     * Sends [event] to the clients of [userId] (by their send_user_info), or to all when null. The
     * app sends send_user_info only once it knows a location, so while no client has named that
     * user, the clients that have not named anyone get it.
     */
    fun send(userId: Int?, event: String, data: Any) {
        val clients = server.allClients
        val mine = clients.filter { userId == null || infos[it.sessionId]?.get("user_id") == "$userId" }
        mine.ifEmpty { clients.filter { infos[it.sessionId] == null } }.forEach { it.sendEvent(event, data) }
    }

    fun stop() = server.stop()
}
