/*
 * Opens a client websocket per request through http4k's non-blocking Java-WebSocket client and
 * blocks the caller until the connection callback fires. A latch hands the socket from the
 * callback to the caller, and errors go to errorHandler, which rethrows by default.
 */
package dev.mivitor.utils.http4k.ws

import org.http4k.client.WebsocketClient
import org.http4k.core.Request
import org.http4k.websocket.Websocket
import org.java_websocket.drafts.Draft
import org.java_websocket.drafts.Draft_6455
import org.java_websocket.exceptions.WebsocketNotConnectedException
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class JavaWsHandler(
    private val draft: Draft = Draft_6455(),
    private val timeout: Duration? = null,
    private val errorHandler: (request: Request, Throwable) -> Unit = { _, e -> throw e }
): (Request) -> Websocket {

    override fun invoke(request: Request): Websocket {
        var websocket: Websocket? = null
        val waitForWs = CountDownLatch(1)

        WebsocketClient.nonBlocking(
            uri = request.uri,
            headers = request.headers,
            timeout = timeout ?: Duration.ZERO,
            onError = { errorHandler(request, it) },
            draft = draft,
            wsHandler = {
                websocket = it
                waitForWs.countDown()
            }
        )

        // Without a timeout the wait is unbounded. A timed wait that expires leaves websocket
        // null, so the return throws WebsocketNotConnectedException.
        if (timeout == null) waitForWs.await()
        else waitForWs.await(timeout.toMillis(), TimeUnit.MILLISECONDS)

        return websocket ?: throw WebsocketNotConnectedException()
    }
}
