package cl.belmevio.core.network

import com.google.gson.Gson
import java.net.HttpURLConnection
import java.net.URL

/**
 * The one place that knows the backend address, plus the blocking JSON calls the repositories
 * share. Call these from an IO dispatcher; an unreachable backend throws IOException.
 */
object BackendClient {

    val gson = Gson()

    /** Read on every call, so tests can set the property before the app starts. */
    val baseUrl: String
        get() = System.getProperty("belmevio.backend.url", "http://127.0.0.1:8787").trimEnd('/')

    /** Status code and raw body (the error body when the status is not 2xx). */
    class Response(val status: Int, val body: String) {
        val isSuccessful: Boolean get() = status in 200..299
    }

    fun get(path: String): Response = request("GET", path, null)

    fun post(path: String, body: Any): Response = request("POST", path, body)

    fun put(path: String, body: Any): Response = request("PUT", path, body)

    private fun request(method: String, path: String, body: Any?): Response {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.setRequestProperty("Accept", "application/json")
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(gson.toJson(body).toByteArray(Charsets.UTF_8)) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            return Response(status, text)
        } finally {
            connection.disconnect()
        }
    }
}
