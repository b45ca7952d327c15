/*
 * Checks the Exposed column transforms on a fresh H2 database per test instance. A Name column
 * round-trips and rejects a blank stored string. Nullable columns skip the converters for null and
 * convert values both ways. Separate TestDb instances share no tables.
 */
package dev.mivitor.utils.exposed

import dev.mivitor.utils.Name
import dev.mivitor.utils.User
import dev.mivitor.utils.Users
import dev.mivitor.utils.jdbc.TestDb
import org.jetbrains.exposed.dao.IntEntity
import org.jetbrains.exposed.dao.IntEntityClass
import org.jetbrains.exposed.dao.id.EntityID
import org.jetbrains.exposed.dao.id.IntIdTable
import org.jetbrains.exposed.sql.SchemaUtils
import org.jetbrains.exposed.sql.exists
import org.jetbrains.exposed.sql.insertAndGetId
import org.jetbrains.exposed.sql.transactions.transaction
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Counts calls of either Aged converter; it is never reset, so the zero checked below holds only
 * while no earlier test has converted an age.
 */
private var conversions = 0

object Ages : IntIdTable() {
    val age = varchar("age", 10).nullable()
}

class Aged(id: EntityID<Int>) : IntEntity(id) {
    companion object : IntEntityClass<Aged>(Ages)

    var age by Ages.age.transform(Aged, { n: Int -> conversions++; "$n" }, { conversions++; it.toInt() })
}

class ExposedTransformsTest {
    private val db = TestDb().database().also { transaction(it) { SchemaUtils.create(Users, Ages) } }
    private fun <T> tx(block: () -> T) = transaction(db) { block() }

    @Test
    fun `a value column reads back what was written and fails on a stored value the factory rejects`() {
        val id = tx { User.new { name = Name.of("Ada") }.id }
        assertEquals(Name.of("Ada"), tx { User[id].name })
        // Inserts through the table directly, bypassing Name, so a blank string reaches the
        // database and the factory rejects it only on read.
        val blank = tx { Users.insertAndGetId { it[name] = " " } }
        assertFailsWith<IllegalArgumentException> { tx { User[blank].name } }
    }

    @Test
    fun `nullable columns pass null by without conversion and convert values both ways`() {
        val id = tx { Aged.new { age = null }.id }
        assertNull(tx { Aged[id].age })
        assertEquals(0, conversions)
        tx { Aged[id].age = 7 }
        assertEquals(7, tx { Aged[id].age })
        // Writing 7 ran the Int-to-String converter once, and reading it back ran the
        // String-to-Int one once, so the count is 2.
        assertEquals(2, conversions)

        val user = tx { User.new { name = Name.of("Ada"); nick = Name.of("ada") }.id }
        assertEquals(Name.of("ada"), tx { User[user].nick })
        tx { User[user].nick = null }
        assertNull(tx { User[user].nick })
    }

    @Test
    fun `two test databases are separate`() {
        assertTrue(tx { Users.exists() })
        // A new TestDb gets a new random database name, so Users was never created there.
        assertFalse(transaction(TestDb().database()) { Users.exists() })
    }
}
