/*
 * Sends one HTTPS request synchronously and reports every outcome as a Response rather than
 * throwing. execute opens a connection from the request URL and rejects any that is not HTTPS. It
 * lets configureConnection copy headers and client settings onto the connection and writes the
 * body only for POST. It then reads status, headers, body and error stream before disconnecting.
 */
package com.yandex.metrica.network.impl

import com.yandex.metrica.network.Call
import com.yandex.metrica.network.NetworkClient
import com.yandex.metrica.network.Request
import com.yandex.metrica.network.Response
import java.net.ProtocolException
import java.net.URL
import java.net.URLConnection
import javax.net.ssl.HttpsURLConnection

class HttpsCall(
        val client: NetworkClient,
        val request: Request
) : Call {

    /**
     * Headers are added rather than set, so repeated keys keep every value. Each client option is
     * applied only when non-null; otherwise the connection default stays. Setting requestMethod is
     * what can throw ProtocolException.
     */
    @Throws(ProtocolException::class)
    fun configureConnection(connection: HttpsURLConnection) {
        val headers = request.headers
        for ((key, value) in headers) {
            connection.addRequestProperty(key, value)
        }

        client.readTimeout?.let { connection.readTimeout = it }
        client.connectTimeout?.let { connection.connectTimeout = it }
        client.useCaches?.let { connection.useCaches = it }
        client.instanceFollowRedirects?.let { connection.instanceFollowRedirects = it }
        connection.requestMethod = request.method
        client.sslSocketFactory?.let { connection.sslSocketFactory = it }
    }

    override fun execute(): Response {
        val urlString = request.url
        val connection: URLConnection = try {
            URL(urlString).openConnection()
        } catch (th: Throwable) {
            return Response(th)
        }
        if (connection !is HttpsURLConnection) {
            val exception = IllegalArgumentException("Connection created for $urlString does not represent https connection")
            return Response(exception)
        }

        // If any step below throws, the Response keeps these defaults for whatever was not yet
        // read: status 0, null headers, empty bodies and success false.
        var success = false
        var statusCode = 0
        var headers: Map<String?, List<String>>? = null
        var responseData = ByteArray(0)
        var errorData = ByteArray(0)
        val throwable: Throwable? = try {
            configureConnection(connection)
            if (request.method == "POST") {
                connection.doOutput = true
                val outputStream = connection.outputStream
                outputStream?.use {
                    it.write(request.requestBody)
                    it.flush()
                }
            }
            statusCode = connection.responseCode
            headers = connection.headerFields
            responseData = ResponseReader.read(client.maxResponseSize) { connection.inputStream }
            errorData = ResponseReader.read(client.maxResponseSize) { connection.errorStream }
            success = true
            null
        } catch (th: Throwable) {
            th
        }

        // Disconnect runs on success and failure alike, and its own error is dropped so it cannot
        // replace the recorded result.
        try {
            connection.disconnect()
        } catch (th: Throwable) {
            // ignore throwable
        }

        return Response(success, statusCode, responseData, errorData, headers, throwable)
    }
}
