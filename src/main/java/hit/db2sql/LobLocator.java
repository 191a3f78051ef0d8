package hit.db2sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * A LOB value held on the server: the 4-byte locator a row carries when the fetch asked for
 * locators (OUTOVR). Its length and data are read through the package's LOB helper sections
 * 257-261 by the statement that fetched it. It answers every getter of its column value.
 */
class LobLocator
{
    protected DB2Statement statement;

    protected ColumnDescriptor column;

    protected int locator;

    protected boolean nullValue;

    LobLocator(DB2Statement paramDB2Statement, ColumnDescriptor paramColumnDescriptor,
            int paramInt, boolean paramBoolean)
    {
        this.statement = paramDB2Statement;
        this.column = paramColumnDescriptor;
        this.locator = paramInt;
        this.nullValue = paramBoolean;
    }

    boolean isNullValue()
    {
        return this.nullValue;
    }

    InputStream openStream() throws SQLException
    {
        throw new SQLException("placeholder: [scroll-lob]");
    }

    Reader getReader() throws SQLException
    {
        throw new SQLException("placeholder: [scroll-lob]");
    }

    Blob getBlob() throws SQLException
    {
        throw new SQLException("placeholder: [scroll-lob]");
    }

    Clob getClob() throws SQLException
    {
        throw new SQLException("placeholder: [scroll-lob]");
    }

    byte[] getBytes() throws SQLException
    {
        throw new SQLException("placeholder: [scroll-lob]");
    }

    String getString() throws SQLException
    {
        throw new SQLException("placeholder: [scroll-lob]");
    }

    BigDecimal getBigDecimal() throws SQLException
    {
        throw new SQLException("placeholder: [scroll-lob]");
    }

    double getDouble() throws SQLException
    {
        throw new SQLException("placeholder: [scroll-lob]");
    }

    int getInt() throws SQLException
    {
        throw new SQLException("placeholder: [scroll-lob]");
    }

    long getLong() throws SQLException
    {
        throw new SQLException("placeholder: [scroll-lob]");
    }

    Date getDate() throws SQLException
    {
        throw new SQLException("placeholder: [scroll-lob]");
    }

    Time getTime() throws SQLException
    {
        throw new SQLException("placeholder: [scroll-lob]");
    }

    Timestamp getTimestamp() throws SQLException
    {
        throw new SQLException("placeholder: [scroll-lob]");
    }
}
