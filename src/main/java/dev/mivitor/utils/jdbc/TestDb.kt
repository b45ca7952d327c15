package dev.mivitor.utils.jdbc

import org.h2.jdbcx.JdbcDataSource
import java.util.UUID
import javax.sql.DataSource

/**
 * A fresh in-memory H2 database of its own, kept open while the JVM runs.
 */
class TestDb : DataSource by JdbcDataSource().apply({ setURL("jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1") })
