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
    LazyBlob(ColumnValue value, ColumnDescriptor column)
            throws SQLException
    {
        super(read(value, column));
    }

    /**
     * Each LOB column that is not null has its own EXTDTA, in row and column order, after those
     * of the window's rows before the row readRow read last (readLobs, 0 for a forward-only
     * result set, whose block holds one row): the value is the one of this column.
     */
    static byte[] read(ColumnValue value, ColumnDescriptor column)
            throws SQLException
    {
        int length = value.getLobLength(column);
        Db2ResultSet resultSet = value.context;
        Vector bindings = resultSet.statement.bindings;
        byte[] data;
        int index = 0;

        while (resultSet.values[index] != value)
        {
            index++;
        }

        int lob = resultSet.readLobs + count(resultSet, index);

        if (length == 0)
        {
            data = new byte[0];
        }
        else if ((bindings == null) || (bindings.size() <= lob))
        {
            throw new SQLException("LOB data not available");
        }
        else
        {
            data = (byte[]) bindings.elementAt(lob);
        }

        value.setLobData(data);
        return data;
    }

    /**
     * Number of LOB values that are not null among the first n columns of the current row.
     */
    static int count(Db2ResultSet resultSet, int n)
    {
        int lobs = 0;

        for (int i = 0; i < n; i++)
        {
            int sqlType = resultSet.columns.getColumn(i + 1).getSqlType();

            if (((sqlType == Types.BLOB) || (sqlType == Types.CLOB)) && (!resultSet.values[i].isNull))
            {
                lobs++;
            }
        }

        return lobs;
    }
}
