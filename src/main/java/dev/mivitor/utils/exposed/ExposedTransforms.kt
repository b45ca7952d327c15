/*
 * Adapts Exposed columns to ValueFactory value types, writing through unwrap and reading through
 * of. Non-null columns use Exposed's ColumnWithTransform, while nullable columns go through
 * transform into NullableColumnWithTransform, which passes null through unconverted.
 */
package dev.mivitor.utils.exposed

import dev.forkhandles.values.Value
import dev.forkhandles.values.ValueFactory
import org.jetbrains.exposed.dao.ColumnWithTransform
import org.jetbrains.exposed.dao.EntityClass
import org.jetbrains.exposed.sql.Column

inline fun <TColumn : Any, reified VALUE : Value<TColumn>> Column<TColumn>.value(fn: ValueFactory<VALUE, TColumn>) =
    ColumnWithTransform(this, { fn.unwrap(it) }, { fn.of(it) })

/**
 * entityClass only lets ID be inferred; it is forwarded but never read.
 */
inline fun <TColumn : Any, reified VALUE : Value<TColumn>, ID : Comparable<ID>> Column<TColumn?>.value(
    entityClass: EntityClass<ID, *>,
    fn: ValueFactory<VALUE, TColumn>,
) = transform(entityClass, { fn.unwrap(it) }, { fn.of(it) })

fun <TColumn, TReal, ID : Comparable<ID>> Column<TColumn?>.transform(
    entityClass: EntityClass<ID, *>,
    toColumn: (TReal) -> TColumn,
    toReal: (TColumn) -> TReal
) = NullableColumnWithTransform(entityClass, this, toColumn, toReal)
