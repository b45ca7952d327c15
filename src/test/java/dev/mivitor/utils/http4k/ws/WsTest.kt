/*
 * Tests the websocket client helpers: JavaWsHandler against a live Jetty server and against a port
 * with nothing listening, the order in which chained SymmetricWsFilters see a request and how
 * SetHostFrom rewrites it, and toSymmetric over an in-memory handler. The reply consumer answers
 * each message with "re: " plus its text.
 */
package dev.mivitor.utils.http4k.ws

import org.http4k.core.Method.GET
import org.http4k.core.Request
import org.http4k.core.Uri
import org.http4k.server.Jetty
import org.http4k.server.asServer
import org.http4k.testing.TestWebsocket
import org.http4k.websocket.Websocket
import org.http4k.websocket.WsConsumer
import org.http4k.websocket.WsMessage
import org.http4k.websocket.WsResponse
import org.java_websocket.exceptions.WebsocketNotConnectedException
import java.net.ConnectException
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs

class WsTest {
    private val reply: WsConsumer = { ws -> ws.onMessage { ws.send(WsMessage("re: " + it.bodyString())) } }

    /**
     * Registers the listener before sending so the reply can't be missed, then waits up to five
     * seconds for it, giving null on timeout.
     */
    private fun Websocket.ask(text: String) = LinkedBlockingQueue<String>().let { replies ->
        onMessage { replies.put(it.bodyString()) }
        send(WsMessage(text))
        replies.poll(5, SECONDS)
    }

    @Test
    fun `JavaWsHandler sends a message to a server and gets the reply`() {
        val server = reply.asServer(Jetty(0)).start()
        try {
            val client = SymmetricWsFilter.SetHostFrom(Uri.of("ws://localhost:${server.port()}"))
                .then(JavaWsHandler(timeout = Duration.ofSeconds(5)))
            assertEquals("re: hi", client(Request(GET, "/")).ask("hi"))
        } finally {
            server.stop()
        }
    }

    @Test
    fun `a refused connection calls errorHandler and throws once the timeout passes`() {
        // Binds a free port and releases it at once, so a connection there is expected to be
        // refused.
        val port = ServerSocket(0).use { it.localPort }
        val errors = LinkedBlockingQueue<Throwable>()
        val handler = JavaWsHandler(timeout = Duration.ofMillis(500), errorHandler = { _, e -> errors.put(e) })
        assertFailsWith<WebsocketNotConnectedException> { handler(Request(GET, "ws://localhost:$port/")) }
        assertIs<ConnectException>(errors.poll(5, SECONDS))
    }

    @Test
    fun `filters see the request in order and SetHostFrom points it at the uri`() {
        val seen = mutableListOf<Any>()
        fun mark(name: String) = SymmetricWsFilter { next -> { seen += name; next(it) } }
        val handler = { request: Request -> seen += request; TestWebsocket(WsResponse(reply)) }

        // Each mark records its name and passes the request on, so a then b run in order, and NoOp
        // hands /x to the handler unchanged.
        mark("a").then(mark("b")).then(SymmetricWsFilter.NoOp).then(handler)(Request(GET, "/x"))
        SymmetricWsFilter.SetHostFrom(Uri.of("ws://localhost:8000")).then(handler)(Request(GET, "/x"))
        SymmetricWsFilter.SetHostFrom(Uri.of("wss://localhost")).then(handler)(Request(GET, "/x"))
        assertEquals(listOf("a", "b", Request(GET, "/x"),
            Request(GET, "ws://localhost:8000/x").header("Host", "localhost:8000"),
            Request(GET, "wss://localhost/x").header("Host", "localhost")), seen)
    }

    @Test
    fun `toSymmetric answers through an in-memory WsResponse handler`() {
        val ws = { _: Request -> WsResponse(reply) }.toSymmetric()(Request(GET, "/"))
        assertEquals("re: hi", ws.ask("hi"))
    }
}
