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
        super(decode(LazyBlob.read(paramColumnValue, paramColumnDescriptor),
                paramColumnDescriptor));
    }

    private static String decode(byte[] paramArrayOfByte, ColumnDescriptor paramColumnDescriptor)
    {
        char[] arrayOfChar = new char[paramArrayOfByte.length];
        int i = CharConverter.decodeChars(paramColumnDescriptor.sqlType, paramArrayOfByte, 0,
                paramArrayOfByte.length, arrayOfChar);

        return new String(arrayOfChar, 0, i);
    }
}
