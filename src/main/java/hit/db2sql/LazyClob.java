package hit.db2sql;

import java.sql.SQLException;

/**
 * A CLOB column whose bytes came in an EXTDTA object after the row (see LazyBlob), decoded in the
 * column's CCSID.
 */
class LazyClob extends CharArrayClob
{
    LazyClob(ColumnValue value, ColumnDescriptor column)
            throws SQLException
    {
        super(CharConverter.decode(column.sqlType,
                LazyBlob.read(value, column)));
    }
}
