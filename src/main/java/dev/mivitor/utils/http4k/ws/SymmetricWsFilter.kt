package dev.mivitor.utils.http4k.ws

import org.http4k.core.Request
import org.http4k.websocket.Websocket

/**
 * SymmetricWsFilter describes a filter which transforms a Websocket response.
 * It happens by transforming the request and wrapping the handler response.
 *
 * In contrast to regular filters, a request is transformed symmetrically on the server-side and on the client-side.
 */
fun interface SymmetricWsFilter : ((Request) -> Websocket) -> (Request) -> Websocket {
    /**
     * This empty companion lets filters such as NoOp and SetHostFrom be added as extensions.
     */
    companion object
}
