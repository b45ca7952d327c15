/*
 * Runs three demonstrations and prints their results: a retry limiter over map storage, a User
 * entity whose columns are read and written as Name values in a throwaway H2 database, and a
 * websocket echo through a local Jetty server. The storage, Name, Users and User defined here are
 * also imported by the tests.
 */
package dev.mivitor.utils

import dev.forkhandles.result4k.Failure
import dev.forkhandles.result4k.Success
import dev.forkhandles.values.AbstractValue
import dev.forkhandles.values.NonBlankStringValueFactory
import dev.mivitor.utils.exposed.database
import dev.mivitor.utils.exposed.value
import dev.mivitor.utils.http4k.ws.JavaWsHandler
import dev.mivitor.utils.http4k.ws.SetHostFrom
import dev.mivitor.utils.http4k.ws.SymmetricWsFilter
import dev.mivitor.utils.http4k.ws.then
import dev.mivitor.utils.jdbc.TestDb
import dev.mivitor.utils.retry.RetryLimiter
import dev.mivitor.utils.retry.RetryLimiterData
import dev.mivitor.utils.retry.RetryStorage
import org.http4k.core.Method.GET
import org.http4k.core.Request
import org.http4k.core.Uri
import org.http4k.server.Jetty
import org.http4k.server.asServer
import org.http4k.websocket.WsConsumer
import org.http4k.websocket.WsMessage
import org.jetbrains.exposed.dao.IntEntity
import org.jetbrains.exposed.dao.IntEntityClass
import org.jetbrains.exposed.dao.id.EntityID
import org.jetbrains.exposed.dao.id.IntIdTable
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.transactions.transaction
import java.time.Duration
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/** Keeps retry records in a map. */
class MapRetryStorage<ID> : RetryStorage<ID> {
    /**
     * Records are keyed by job id; set replaces an existing record for the same id and minusAssign
     * removes it.
     */
    private val records = mutableMapOf<ID, RetryLimiterData>()
    override fun get(id: ID) = records[id]
    override fun set(id: ID, data: RetryLimiterData) = records.set(id, data)
    override fun minusAssign(id: ID) = records.minusAssign(id)
}

/**
 * With the constructor private, a Name comes only from the companion factory, which rejects blank
 * strings.
 */
class Name private constructor(value: String) : AbstractValue<String>(value) {
    companion object : NonBlankStringValueFactory<Name>(::Name)
}

object Users : IntIdTable() {
    val name = varchar("name", 50)
    val nick = varchar("nick", 50).nullable()
}

class User(id: EntityID<Int>) : IntEntity(id) {
    companion object : IntEntityClass<User>(Users)

    var name by Users.name.value(Name)
    var nick by Users.nick.value(User, Name)
}

fun main() {
    // With a zero delay the first failure never throttles: the first call prints a Failure for
    // attempt 1, and the second runs as attempt 2 and prints Success("done on attempt 2").
    val limiter = RetryLimiter(MapRetryStorage<String>()) { Duration.ZERO }
    repeat(2) {
        println(limiter.attempt("job") { attempt -> if (attempt == 1) Failure("not yet") else Success("done on attempt $attempt") })
    }

    val db = TestDb().database()
    val id = transaction(db) {
        SchemaUtils.create(Users)
        User.new { name = Name.of("Ada"); nick = null }.id
    }
    transaction(db) { println("read back: name=${User[id].name}, nick=${User[id].nick}") }

    val echo: WsConsumer = { ws -> ws.onMessage { ws.send(it) } }
    // Jetty(0) takes a free port; server.port() reports it, and SetHostFrom turns the request for
    // "/" into one for that server.
    val server = echo.asServer(Jetty(0)).start()
    try {
        val replies = ArrayBlockingQueue<String>(1)
        val client = SymmetricWsFilter.SetHostFrom(Uri.of("ws://localhost:${server.port()}"))
            .then(JavaWsHandler(timeout = Duration.ofSeconds(5)))
        val ws = client(Request(GET, "/"))
        ws.onMessage { replies.put(it.bodyString()) }
        ws.send(WsMessage("hello"))
        // poll gives null if no echo arrives within five seconds.
        println("echoed: ${replies.poll(5, TimeUnit.SECONDS)}")
        ws.close()
    } finally {
        server.stop()
    }
}
