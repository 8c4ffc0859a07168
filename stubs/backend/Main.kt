// Stands in for the app's backend, which cannot be had here: starts the stand-in alone and prints
// the settings that point the app at it. Arguments: [http port (8080)] [socket.io port (http + 1)].
package backend

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val backend = Backend.start(port, args.getOrNull(1)?.toInt() ?: port + 1)
    println("Backend stand-in: HTTP on 127.0.0.1:${backend.port}, socket.io on 127.0.0.1:${backend.socketPort}")
    println("Run API: /outbox?phone=P, /provider/{users,sign_in,coupons,accept,start,deliver,not_found,move,notify,fail_next,reset,requests,pushes,user_infos}")
    println("Settings to pass the app:")
    backend.settings.forEach { (name, value) -> println("  -D$name=$value") }
}
