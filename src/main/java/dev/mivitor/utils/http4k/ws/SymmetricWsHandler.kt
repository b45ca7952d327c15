/*
 * Composes SymmetricWsFilters and supplies a pass-through filter, a host-rewriting filter and an
 * adapter from WsResponse handlers to Websocket handlers.
 */
package dev.mivitor.utils.http4k.ws

import org.http4k.core.Request
import org.http4k.core.Uri
import org.http4k.testing.TestWebsocket
import org.http4k.websocket.Websocket
import org.http4k.websocket.WsResponse

/**
 * this wraps the chain built by next, so this filter's request changes run first.
 */
fun SymmetricWsFilter.then(next: SymmetricWsFilter): SymmetricWsFilter = SymmetricWsFilter { this(next(it)) }

fun SymmetricWsFilter.then(next: (Request) -> Websocket): (Request) -> Websocket = this(next)

val SymmetricWsFilter.Companion.NoOp get() = SymmetricWsFilter { it }

fun SymmetricWsFilter.Companion.SetHostFrom(uri: Uri) = SymmetricWsFilter {
    { req: Request ->
        val outWithUri = req.uri(req.uri.scheme(uri.scheme).host(uri.host).port(uri.port))
        // For uri port 8443 on example.org the Host becomes example.org:8443; without a port only
        // the host is sent.
        val portSuffix = uri.port?.let { ":$it" } ?: ""
        it(outWithUri.replaceHeader("Host", "${uri.host}$portSuffix"))
    }
}

fun ((Request) -> WsResponse).toSymmetric(): (Request) -> Websocket  = {
    TestWebsocket(this(it))
}
