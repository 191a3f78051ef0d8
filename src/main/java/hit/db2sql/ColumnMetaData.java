/*
 * Reads the SQLDA of a describe reply into a list of ColumnDescriptors, and answers both JDBC
 * result-set and parameter metadata from that one list. The reading constructor takes each entry's
 * precision, scale, length, SQLTYPE and CCSID, then its names. The layout depends on the
 * connection's db2v81 flag and typdefCode. It also counts LOB columns into outputCount. Every
 * public JDBC method goes through column(), so a number out of range raises SQLException S1002
 * even where the answer is the same for every column, and the parameter methods delegate to the
 * column methods of the same name.
 */
package hit.db2sql;

import java.io.IOException;
import java.sql.JDBCType;
import java.sql.ParameterMetaData;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Vector;

/**
 * The columns of a result, or the parameters of a statement, as the SQLDA of an SQLDARD or
 * SQLCINRD describes them. Column numbers are 1-based.
 */
class ColumnMetaData implements ResultSetMetaData, ParameterMetaData
{
    /**
     * ColumnDescriptor objects in describe order; element 0 is column 1.
     */
    private Vector columns = new Vector();

    /**
     * Supplies db2v81, typdefCode, quoteSqlid and serverCcsidSbc, which decide how the SQLDA is
     * read and which columns count toward outputCount.
     */
    protected Db2Connection connection;

    /**
     * LOB columns fetched as locators: each fetch then sends OUTOVR. Locators are used only on
     * quoteSqlid or db2v81 connections, where the package binds the LOB helper sections.
     */
    int outputCount = 0;

    int extraCount = 0;

    boolean sqlCaGrp = false;

    String cursorName = null;

    /**
     * Set only through setUpdatable; isReadOnly and isWritable read it for every column alike.
     */
    boolean updatable = false;

    ColumnMetaData(Db2Connection connection)
    {
        this.connection = connection;
    }

    /**
     * Reads SQLNUMROW and one SQLDAGRP per column. The SQLDA length is 4 bytes, 8 on db2v81,
     * where each entry also has optional group, UDT and extended groups, each a null byte 255
     * when absent.
     */
    ColumnMetaData(Db2Connection connection, ConnectionHandle reply)
            throws IOException
    {
        this(connection);

        // Column count; zero leaves the list empty and outputCount at 0.
        int n = readShort(reply);

        for (int i = 1; i <= n; i++)
        {
            int precision = readShort(reply);
            int scale = readShort(reply);
            int length;

            // On db2v81 the length field is 8 bytes and only its low-order 4 are kept. Those come
            // first in little-endian order (typdefCode 3) and last in big-endian order, hence the
            // two skip positions.
            if (!this.connection.db2v81)
            {
                length = readInt(reply);
            }
            else if (this.connection.typdefCode == 3)
            {
                length = readInt(reply);
                reply.skip(4);
            }
            else
            {
                reply.skip(4);
                length = readInt(reply);
            }

            // The low bit of SQLTYPE is the nullable flag that the ColumnDescriptor constructor
            // takes from it.
            int type = readShort(reply);
            int ccsid = readShort(reply);
            String name = "";
            String label = "";
            String[] extended = null;
            int mode = 0;

            if (!this.connection.db2v81)
            {
                // Pre-db2v81 entries carry three name pairs inline: name, label and a third that
                // is read only to keep the reader aligned.
                name = readNames(reply);
                label = readNames(reply);
                readNames(reply);
            }
            else
            {
                // Null byte of the optional group; any value but 255 means the group follows, led
                // by a 2-byte field that is skipped.
                if (reply.read() != 255)
                {
                    reply.readShort();
                    name = readNames(reply);
                    label = readNames(reply);
                    readNames(reply);
                }

                // SQLUDTGRP: type, RDB, schema and name of a user-defined type.
                if (reply.read() != 255)
                {
                    reply.readInt();
                    readString(reply);
                    readNames(reply);
                    readNames(reply);
                }

                // SQLDXGRP: key member, updatable, generated, parameter mode, RDB, then the
                // correlation, base table, schema and column names.
                if (reply.read() != 255)
                {
                    extended = new String[2];
                    // Key member, updatable and generated flags are read and dropped; the
                    // updatable flag here does not set this.updatable.
                    reply.readShort();
                    reply.readShort();
                    reply.readShort();
                    mode = readShort(reply);
                    readString(reply);
                    readNames(reply);
                    // Of the names, only the base table and schema are kept, for tableName and
                    // schemaName below.
                    extended[0] = readNames(reply);
                    extended[1] = readNames(reply);
                    readNames(reply);
                }
            }

            // The connection's typdefCode becomes the format and serverCcsidSbc the encodingId;
            // the constructor derives the JDBC type and row length from type, length, precision
            // and scale.
            ColumnDescriptor cd = new ColumnDescriptor(name, label, type, length, precision,
                    scale, ccsid, this.connection.typdefCode, this.connection.serverCcsidSbc);

            // Without the extended group the descriptor keeps parameterMode 0 and empty table and
            // schema names.
            if (extended != null)
            {
                cd.parameterMode = mode;
                cd.tableName = extended[0];
                cd.schemaName = extended[1];
            }

            addColumn(cd);

            if (((this.connection.quoteSqlid) || (this.connection.db2v81)) && (cd.isLob()))
            {
                this.outputCount++;
            }
        }
    }

    ColumnMetaData(Db2Connection connection, ConnectionHandle reply,
            boolean unused) throws IOException
    {
        this(connection, reply);
    }

    /**
     * SQLDA numbers are little-endian when the server's TYPDEFNAM is QTDSQLX86 (typdefCode 3), as
     * in the SQLCA.
     */
    private int readShort(ConnectionHandle reply) throws IOException
    {
        return this.connection.typdefCode == 3 ? reply.readUnsignedShortLittle()
                : reply.readUnsignedShort();
    }

    /**
     * Same byte-order rule as readShort, for 4-byte fields.
     */
    private int readInt(ConnectionHandle reply) throws IOException
    {
        return this.connection.typdefCode == 3 ? reply.readLongInt()
                : reply.readInt();
    }

    private String readString(ConnectionHandle reply) throws IOException
    {
        // Unlike readShort, this length prefix is always big-endian; it counts bytes, and zero
        // returns "" without decoding.
        int length = reply.readUnsignedShort();

        return length == 0 ? "" : reply.readString(this.connection.serverCcsidSbc, length);
    }

    /**
     * A mixed and a single-byte string in a row; the first that is not empty is kept.
     */
    private String readNames(ConnectionHandle reply) throws IOException
    {
        String mixed = readString(reply);
        String single = readString(reply);

        // For example, an empty mixed name and a single-byte "NAME" give "NAME"; when both are
        // empty the result is "".
        return mixed.length() > 0 ? mixed : single;
    }

    void addColumn(ColumnDescriptor column)
    {
        this.columns.addElement(column);
    }

    ColumnDescriptor getColumn(int columnIndex)
    {
        // No range check here: 0 or a number past the end makes Vector throw
        // ArrayIndexOutOfBoundsException, so JDBC callers go through column().
        return (ColumnDescriptor) this.columns.elementAt(columnIndex - 1);
    }

    void setColumn(ColumnDescriptor column, int columnIndex)
    {
        // Replaces an existing entry only; it cannot append.
        this.columns.setElementAt(column, columnIndex - 1);
    }

    /**
     * Like getColumn, with JDBC's SQLException for a number out of range.
     */
    ColumnDescriptor column(int columnIndex) throws SQLException
    {
        if ((columnIndex < 1) || (columnIndex > this.columns.size()))
        {
            throw new SQLException("Invalid column index " + columnIndex, "S1002");
        }

        return getColumn(columnIndex);
    }

    void setUpdatable(boolean updatable)
    {
        this.updatable = updatable;
    }

    /**
     * Bytes a row can take: the two group indicators plus every column's value, null indicator
     * and length prefix.
     */
    int getMaxRowLength()
    {
        // For example, a nullable INTEGER (4 + 1) and a non-null VARCHAR(10) (10 + 2) give 2 + 5 +
        // 12 = 19.
        int i = 2;

        for (int j = 1; j <= this.columns.size(); j++)
        {
            i += getColumn(j).getRowLength();
        }

        return i;
    }

    public int getColumnCount()
    {
        return this.columns.size();
    }

    public int getParameterCount()
    {
        return this.columns.size();
    }

    public boolean isAutoIncrement(int column) throws SQLException
    {
        // The range check is the only work done; the answer is the same for every column.
        column(column);
        return false;
    }

    public boolean isCaseSensitive(int column) throws SQLException
    {
        int type = column(column).getSqlType();
        // Only character types and CLOB count; binary data with CCSID 65535 maps to BINARY types
        // and so is not case-sensitive.
        return (type == Types.CHAR) || (type == Types.VARCHAR) || (type == Types.LONGVARCHAR) || (type == Types.CLOB);
    }

    public boolean isSearchable(int column) throws SQLException
    {
        column(column);
        return true;
    }

    public boolean isCurrency(int column) throws SQLException
    {
        column(column);
        return false;
    }

    public int isNullable(int column) throws SQLException
    {
        // Never returns columnNullableUnknown; the flag comes from the SQLTYPE low bit or the
        // FD:OCA type.
        return column(column).hasFlag(1) ? columnNullable : columnNoNulls;
    }

    public boolean isSigned(int column) throws SQLException
    {
        switch (column(column).getSqlType())
        {
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
        case Types.DECIMAL:
        case Types.NUMERIC:
            return true;
        }

        return false;
    }

    public int getColumnDisplaySize(int column) throws SQLException
    {
        ColumnDescriptor cd = column(column);

        switch (cd.getSqlType())
        {
        case Types.DECIMAL:
        case Types.NUMERIC:
            // Digits plus sign and decimal point: DECIMAL(7,2) gives 9.
            return cd.getPrecision() + 2;
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.TINYINT:
        case Types.REAL:
        case Types.DOUBLE:
            // Digits from getPrecision plus a sign: INTEGER gives 10 + 1 = 11, REAL 7 + 1 = 8.
            return getPrecision(column) + 1;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
            // Two hex characters per byte: a BINARY of declared length 8 gives 16.
            return 2 * getPrecision(column);
        }

        // Character, date and time types use getPrecision as is, so a TIMESTAMP gives 26.
        return getPrecision(column);
    }

    public String getColumnLabel(int column) throws SQLException
    {
        ColumnDescriptor cd = column(column);
        // Falls back to the name when the label is null or empty.
        return (cd.label != null) && (cd.label.length() > 0) ? cd.label : cd.name;
    }

    public String getColumnName(int column) throws SQLException
    {
        return column(column).name;
    }

    public String getSchemaName(int column) throws SQLException
    {
        return column(column).schemaName;
    }

    public int getPrecision(int column) throws SQLException
    {
        ColumnDescriptor cd = column(column);

        switch (cd.getSqlType())
        {
        case Types.DECIMAL:
        case Types.NUMERIC:
            return cd.getPrecision();
        case Types.TINYINT:
            return 3;
        case Types.SMALLINT:
            return 5;
        case Types.INTEGER:
            return 10;
        case Types.BIGINT:
            return 19;
        case Types.REAL:
            return 7;
        case Types.DOUBLE:
            return 15;
        case Types.DATE:
            return 10;
        case Types.TIME:
            return 8;
        case Types.TIMESTAMP:
            return 26;
        }

        // declaredLength is the SQLDA length before setDescriptor rewrites length, so a LOB
        // reports its declared maximum, not the 4-byte row field.
        return cd.declaredLength;
    }

    public int getScale(int column) throws SQLException
    {
        return column(column).getScale();
    }

    public String getTableName(int column) throws SQLException
    {
        return column(column).tableName;
    }

    public String getCatalogName(int column) throws SQLException
    {
        column(column);
        return "";
    }

    public int getColumnType(int column) throws SQLException
    {
        return column(column).getSqlType();
    }

    public String getColumnTypeName(int column) throws SQLException
    {
        int type = column(column).getSqlType();
        // Each TYPES row has the name at index 0 and an Integer type at index 1; the first match
        // wins. Without one, JDBCType.valueOf throws IllegalArgumentException for a code it does
        // not know.
        for (Object[] row : Db2MetaData.TYPES)
        {
            if (((Integer) row[1]).intValue() == type)
            {
                return (String) row[0];
            }
        }
        return JDBCType.valueOf(type).getName();
    }

    public boolean isReadOnly(int column) throws SQLException
    {
        column(column);
        return !this.updatable;
    }

    public boolean isWritable(int column) throws SQLException
    {
        column(column);
        return this.updatable;
    }

    public boolean isDefinitelyWritable(int column) throws SQLException
    {
        column(column);
        return false;
    }

    /**
     * The class getObject returns for the column.
     */
    public String getColumnClassName(int column) throws SQLException
    {
        switch (column(column).getSqlType())
        {
        case Types.BIT:
        case Types.BOOLEAN:
            return "java.lang.Boolean";
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
            // TINYINT and SMALLINT are reported as Integer, not Byte or Short.
            return "java.lang.Integer";
        case Types.BIGINT:
            return "java.lang.Long";
        case Types.REAL:
        case Types.FLOAT:
            return "java.lang.Float";
        case Types.DOUBLE:
            return "java.lang.Double";
        case Types.DECIMAL:
        case Types.NUMERIC:
            return "java.math.BigDecimal";
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            return "[B";
        case Types.DATE:
            return "java.sql.Date";
        case Types.TIME:
            return "java.sql.Time";
        case Types.TIMESTAMP:
            return "java.sql.Timestamp";
        case Types.BLOB:
            return "java.sql.Blob";
        case Types.CLOB:
            return "java.sql.Clob";
        }

        // CHAR, VARCHAR, LONGVARCHAR and OTHER fall through to String.
        return "java.lang.String";
    }

    /**
     * From the extended describe when the server sent it (1 in, 2 in/out, 4 out, as in JDBC);
     * 0 (unknown) otherwise.
     */
    public int getParameterMode(int param) throws SQLException
    {
        return column(param).parameterMode;
    }

    public int getParameterType(int param) throws SQLException
    {
        return getColumnType(param);
    }

    public String getParameterTypeName(int param) throws SQLException
    {
        return getColumnTypeName(param);
    }

    public String getParameterClassName(int param) throws SQLException
    {
        return getColumnClassName(param);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return Db2SqlUtil.unwrap(this, iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        // True only when this object itself implements iface.
        return iface.isInstance(this);
    }
}
