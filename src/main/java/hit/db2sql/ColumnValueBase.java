package hit.db2sql;

import java.sql.SQLException;

/**
 * Common base of DB2Statement and ColumnValue: the package section a statement holds and its
 * closed flag. ColumnValue uses none of it.
 */
abstract class ColumnValueBase
{
    /**
     * Package section (1..256) holding the statement's cursor; 0 means none.
     */
    protected int section = 0;

    protected boolean closed = false;

    boolean isClosedAlready()
    {
        return this.closed;
    }

    public void close() throws SQLException
    {
        this.closed = true;
    }
}
