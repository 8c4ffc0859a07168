// Stands in for the app's backend, which cannot be had here: how its HTTP side reads requests
// (query, form-urlencoded, multipart/form-data, JSON) and writes replies.
package backend

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder

/** One request as the app sent it. Header names are lower case. */
class Request(
    val method: String,
    val path: String,
    val headers: Map<String, String>,
    val params: Map<String, String>,
    val files: Map<String, Upload>
) {
    fun header(name: String): String? = headers[name.lowercase()]
    operator fun get(name: String): String? = params[name]
}

class Upload(val filename: String, @Transient val bytes: ByteArray)

/** Thrown by a handler; its errors go back under "errors". */
class Fail(val errors: Map<String, String>) : Exception()

fun fail(vararg errors: Pair<String, String>): Nothing = throw Fail(mapOf(*errors))

internal val gson = Gson()

internal fun parse(ex: HttpExchange): Request {
    val body = ex.requestBody.readBytes()
    val params = LinkedHashMap<String, String>()
    val files = LinkedHashMap<String, Upload>()
    ex.requestURI.rawQuery?.let { params += form(it) }
    val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
    when {
        type.startsWith("application/x-www-form-urlencoded") -> params += form(String(body, Charsets.UTF_8))
        type.startsWith("multipart/form-data") ->
            multipart(body, type.substringAfter("boundary=").trim('"'), params, files)
        type.startsWith("application/json") ->
            gson.fromJson(String(body, Charsets.UTF_8), Map::class.java)?.forEach { (k, v) ->
                if (v != null) params[k.toString()] = if (v is Double && v % 1 == 0.0) v.toLong().toString() else v.toString()
            }
    }
    val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
    return Request(ex.requestMethod, ex.requestURI.path, headers, params, files)
}

private fun form(s: String) = s.split('&').filter { it.isNotEmpty() }.associate {
    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
}

// ISO-8859-1 maps each byte to one char, so file parts keep their bytes.
private fun multipart(body: ByteArray, boundary: String, params: MutableMap<String, String>, files: MutableMap<String, Upload>) {
    for (part in String(body, Charsets.ISO_8859_1).split("--$boundary")) {
        val head = part.substringBefore("\r\n\r\n", "")
        val disposition = head.lines().firstOrNull { it.startsWith("Content-Disposition", true) } ?: continue
        val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1) ?: continue
        val filename = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
        val bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        if (filename != null) files[name] = Upload(filename, bytes) else params[name] = String(bytes, Charsets.UTF_8)
    }
}

internal class Reply(val status: Int, val body: ByteArray, val type: String)

internal fun json(value: Any?, status: Int = 200) =
    Reply(status, gson.toJson(value).toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

internal fun HttpExchange.send(reply: Reply) {
    responseHeaders.set("Content-Type", reply.type)
    sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
    responseBody.use { it.write(reply.body) }
}
