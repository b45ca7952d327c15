/*
 * Connects Exposed to the receiving TestDb through Database.connect and returns the Database.
 */
package dev.mivitor.utils.exposed

import dev.mivitor.utils.jdbc.TestDb
import org.jetbrains.exposed.sql.Database

fun TestDb.database() = Database.connect(this)
