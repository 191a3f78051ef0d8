package hit.db2sql;

import java.sql.SQLException;

/**
 * A CLOB column whose bytes came in an EXTDTA object after the row (see LazyBlob), decoded in the
 * column's CCSID.
 */
class LazyClob extends CharArrayClob
{
    LazyClob(ColumnValue paramColumnValue, ColumnDescriptor paramColumnDescriptor)
            throws SQLException
    {
        super(CharConverter.decode(paramColumnDescriptor.sqlType,
                LazyBlob.read(paramColumnValue, paramColumnDescriptor)));
    }
}
