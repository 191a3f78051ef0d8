package hit.db2sql;

import java.sql.SQLException;
import java.util.Arrays;

/**
 * A BLOB column whose bytes came in an EXTDTA object after the row rather than in the row,
 * which holds only the length. The bytes are taken from the statement's scrollBuffer, which keeps
 * the last EXTDTA of the reply, while the row is current, and handed to the column value so
 * later getters use them.
 */
class LazyBlob extends ByteArrayBlob
{
    LazyBlob(ColumnValue paramColumnValue, ColumnDescriptor paramColumnDescriptor)
            throws SQLException
    {
        super(read(paramColumnValue, paramColumnDescriptor));
    }

    /**
     * The value is the last lobLength bytes of the EXTDTA, which may begin with a null
     * indicator.
     */
    static byte[] read(ColumnValue paramColumnValue, ColumnDescriptor paramColumnDescriptor)
            throws SQLException
    {
        int i = paramColumnValue.getLobLength(paramColumnDescriptor);
        ConnectionHandle localConnectionHandle = paramColumnValue.context.statement.scrollBuffer;
        byte[] arrayOfByte;

        if (i == 0)
        {
            arrayOfByte = new byte[0];
        }
        else if ((localConnectionHandle == null) || (localConnectionHandle.length < i))
        {
            throw new SQLException("LOB data not available");
        }
        else
        {
            arrayOfByte = Arrays.copyOfRange(localConnectionHandle.buffer,
                    localConnectionHandle.length - i, localConnectionHandle.length);
        }

        paramColumnValue.setLobData(arrayOfByte);
        return arrayOfByte;
    }
}
