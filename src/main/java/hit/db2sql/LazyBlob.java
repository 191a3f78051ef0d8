package hit.db2sql;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * A BLOB column whose bytes came in an EXTDTA object after the row rather than in the row,
 * which holds only the length. The bytes are taken from the statement's bindings, which keep
 * every EXTDTA of the block fetched last (of every block of the window, for a scrollable
 * cursor), while the row is current, and handed to the column value so later getters use them.
 */
class LazyBlob extends ByteArrayBlob
{
    LazyBlob(ColumnValue paramColumnValue, ColumnDescriptor paramColumnDescriptor)
            throws SQLException
    {
        super(read(paramColumnValue, paramColumnDescriptor));
    }

    /**
     * Each LOB column that is not null has its own EXTDTA, in row and column order, after those
     * of the window's rows before the row readRow read last (readLobs, 0 for a forward-only
     * result set, whose block holds one row): the value is the one of this column.
     */
    static byte[] read(ColumnValue paramColumnValue, ColumnDescriptor paramColumnDescriptor)
            throws SQLException
    {
        int i = paramColumnValue.getLobLength(paramColumnDescriptor);
        Db2ResultSet localDb2ResultSet = paramColumnValue.context;
        Vector localVector = localDb2ResultSet.statement.bindings;
        byte[] arrayOfByte;
        int k = 0;

        while (localDb2ResultSet.values[k] != paramColumnValue)
        {
            k++;
        }

        int j = localDb2ResultSet.readLobs + count(localDb2ResultSet, k);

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

    /**
     * Number of LOB values that are not null among the first n columns of the current row.
     */
    static int count(Db2ResultSet paramDb2ResultSet, int n)
    {
        int j = 0;

        for (int k = 0; k < n; k++)
        {
            int m = paramDb2ResultSet.columns.getColumn(k + 1).getSqlType();

            if (((m == Types.BLOB) || (m == Types.CLOB)) && (!paramDb2ResultSet.values[k].isNull))
            {
                j++;
            }
        }

        return j;
    }
}
