/*
 * Stand-in for http4k's WebsocketClient: its module, http4k-client-websocket, is not served for
 * http4k 5. It holds the one function that JavaWsHandler calls, on Java-WebSocket's client.
 */
package org.http4k.client

import org.http4k.core.Headers
import org.http4k.core.StreamBody
import org.http4k.core.Uri
import org.http4k.websocket.PushPullAdaptingWebSocket
import org.http4k.websocket.Websocket
import org.http4k.websocket.WsMessage
import org.http4k.websocket.WsStatus
import org.java_websocket.client.WebSocketClient
import org.java_websocket.drafts.Draft
import org.java_websocket.handshake.ServerHandshake
import java.net.URI
import java.nio.ByteBuffer
import java.time.Duration

object WebsocketClient {
    /**
     * Connects in the background and hands the open Websocket to wsHandler. A ZERO timeout waits
     * with no limit.
     */
    fun nonBlocking(
        uri: Uri,
        headers: Headers,
        timeout: Duration,
        onError: (Throwable) -> Unit,
        draft: Draft,
        wsHandler: (Websocket) -> Unit,
    ): Websocket {
        lateinit var client: WebSocketClient
        val socket = object : PushPullAdaptingWebSocket() {
            override fun send(message: WsMessage) =
                if (message.body is StreamBody) client.send(message.body.payload) else client.send(message.bodyString())

            override fun close(status: WsStatus) = client.close(status.code, status.description)
        }
        // Each header name keeps only its last value here, and a null value is sent as an empty
        // string; http4k's client joins repeated values with ", " instead.
        val httpHeaders = headers.associate { (name, value) -> name to value.orEmpty() }
        client = object : WebSocketClient(URI(uri.toString()), draft, httpHeaders, timeout.toMillis().toInt()) {
            override fun onOpen(handshake: ServerHandshake) = wsHandler(socket)
            override fun onMessage(message: String) = socket.triggerMessage(WsMessage(message))
            override fun onMessage(bytes: ByteBuffer) =
                socket.triggerMessage(WsMessage(ByteArray(bytes.remaining()).also { bytes.get(it) }.inputStream()))
            override fun onClose(code: Int, reason: String, remote: Boolean) = socket.triggerClose(WsStatus(code, reason))
            override fun onError(ex: Exception) {
                socket.triggerError(ex)
                onError(ex)
            }
        }
        client.connect()
        return socket
    }
}
