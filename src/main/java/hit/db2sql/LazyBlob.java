package hit.db2sql;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * A BLOB column whose bytes came in an EXTDTA object after the row rather than in the row,
 * which holds only the length. The bytes are taken from the statement's bindings, which keep
 * every EXTDTA of the block, while the row is current, and handed to the column value so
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
     * The block holds one row, and each of its LOB columns that is not null has its own EXTDTA,
     * in column order: the value is the one of this column.
     */
    static byte[] read(ColumnValue paramColumnValue, ColumnDescriptor paramColumnDescriptor)
            throws SQLException
    {
        int i = paramColumnValue.getLobLength(paramColumnDescriptor);
        Db2ResultSet localDb2ResultSet = paramColumnValue.context;
        Vector localVector = localDb2ResultSet.statement.bindings;
        byte[] arrayOfByte;
        int j = 0;

        for (int k = 0; localDb2ResultSet.values[k] != paramColumnValue; k++)
        {
            int m = localDb2ResultSet.columns.getColumn(k + 1).getSqlType();

            if (((m == Types.BLOB) || (m == Types.CLOB)) && (!localDb2ResultSet.values[k].isNull))
            {
                j++;
            }
        }

        if (i == 0)
        {
            arrayOfByte = new byte[0];
        }
        else if ((localVector == null) || (localVector.size() <= j))
        {
            throw new SQLException("LOB data not available");
        }
        else
        {
            arrayOfByte = (byte[]) localVector.elementAt(j);
        }

        paramColumnValue.setLobData(arrayOfByte);
        return arrayOfByte;
    }
}
