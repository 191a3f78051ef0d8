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
    private Vector columns = new Vector();

    protected Db2Connection connection;

    /**
     * LOB columns fetched as locators: each fetch then sends OUTOVR. Locators are used only on
     * quoteSqlid or db2v81 connections, where the package binds the LOB helper sections.
     */
    int outputCount = 0;

    int extraCount = 0;

    boolean sqlCaGrp = false;

    String cursorName = null;

    boolean updatable = false;

    ColumnMetaData(Db2Connection paramDb2Connection)
    {
        this.connection = paramDb2Connection;
    }

    /**
     * Reads SQLNUMROW and one SQLDAGRP per column. The SQLDA length is 4 bytes, 8 on db2v81,
     * where each entry also has optional group, UDT and extended groups, each a null byte 255
     * when absent.
     */
    ColumnMetaData(Db2Connection paramDb2Connection, ConnectionHandle paramConnectionHandle)
            throws IOException
    {
        this(paramDb2Connection);

        ConnectionHandle s = paramConnectionHandle;
        int n = readShort(s);

        for (int i = 1; i <= n; i++)
        {
            int precision = readShort(s);
            int scale = readShort(s);
            int length;

            if (!this.connection.db2v81)
            {
                length = readInt(s);
            }
            else if (this.connection.typdefCode == 3)
            {
                length = readInt(s);
                s.skip(4);
            }
            else
            {
                s.skip(4);
                length = readInt(s);
            }

            int type = readShort(s);
            int ccsid = readShort(s);
            String name = "";
            String label = "";
            String[] extended = null;
            int mode = 0;

            if (!this.connection.db2v81)
            {
                name = readNames(s);
                label = readNames(s);
                readNames(s);
            }
            else
            {
                if (s.read() != 255)
                {
                    s.readShort();
                    name = readNames(s);
                    label = readNames(s);
                    readNames(s);
                }

                // SQLUDTGRP: type, RDB, schema and name of a user-defined type.
                if (s.read() != 255)
                {
                    s.readInt();
                    readString(s);
                    readNames(s);
                    readNames(s);
                }

                // SQLDXGRP: key member, updatable, generated, parameter mode, RDB, then the
                // correlation, base table, schema and column names.
                if (s.read() != 255)
                {
                    extended = new String[2];
                    s.readShort();
                    s.readShort();
                    s.readShort();
                    mode = readShort(s);
                    readString(s);
                    readNames(s);
                    extended[0] = readNames(s);
                    extended[1] = readNames(s);
                    readNames(s);
                }
            }

            ColumnDescriptor cd = new ColumnDescriptor(name, label, type, length, precision,
                    scale, ccsid, this.connection.typdefCode, this.connection.serverCcsidSbc);

            if (extended != null)
            {
                cd.parameterMode = mode;
                cd.tableName = extended[0];
                cd.schemaName = extended[1];
            }

            addColumn(cd);

            if (((this.connection.quoteSqlid) || (this.connection.db2v81)) && (cd.isNullable()))
            {
                this.outputCount++;
            }
        }
    }

    ColumnMetaData(Db2Connection paramDb2Connection, ConnectionHandle paramConnectionHandle,
            boolean paramBoolean) throws IOException
    {
        this(paramDb2Connection, paramConnectionHandle);
    }

    /**
     * SQLDA numbers are little-endian when the server's TYPDEFNAM is QTDSQLX86 (typdefCode 3), as
     * in the SQLCA.
     */
    private int readShort(ConnectionHandle paramConnectionHandle) throws IOException
    {
        return this.connection.typdefCode == 3 ? paramConnectionHandle.readUnsignedShortLittle()
                : paramConnectionHandle.readUnsignedShort();
    }

    private int readInt(ConnectionHandle paramConnectionHandle) throws IOException
    {
        return this.connection.typdefCode == 3 ? paramConnectionHandle.readLongInt()
                : paramConnectionHandle.readInt();
    }

    private String readString(ConnectionHandle paramConnectionHandle) throws IOException
    {
        int i = paramConnectionHandle.readUnsignedShort();

        return i == 0 ? "" : paramConnectionHandle.readString(this.connection.serverCcsidSbc, i);
    }

    /**
     * A mixed and a single-byte string in a row; the first that is not empty is kept.
     */
    private String readNames(ConnectionHandle paramConnectionHandle) throws IOException
    {
        String str = readString(paramConnectionHandle);
        String str2 = readString(paramConnectionHandle);

        return str.length() > 0 ? str : str2;
    }

    void addColumn(ColumnDescriptor paramColumnDescriptor)
    {
        this.columns.addElement(paramColumnDescriptor);
    }

    ColumnDescriptor getColumn(int paramInt)
    {
        return (ColumnDescriptor) this.columns.elementAt(paramInt - 1);
    }

    void setColumn(ColumnDescriptor paramColumnDescriptor, int paramInt)
    {
        this.columns.setElementAt(paramColumnDescriptor, paramInt - 1);
    }

    /**
     * Like getColumn, with JDBC's SQLException for a number out of range.
     */
    ColumnDescriptor column(int paramInt) throws SQLException
    {
        if ((paramInt < 1) || (paramInt > this.columns.size()))
        {
            throw new SQLException("Invalid column index " + paramInt, "S1002");
        }

        return getColumn(paramInt);
    }

    void setUpdatable(boolean paramBoolean)
    {
        this.updatable = paramBoolean;
    }

    /**
     * Bytes a row can take: the two group indicators plus every column's value, null indicator
     * and length prefix.
     */
    int getMaxRowLength()
    {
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

    public boolean isAutoIncrement(int paramInt) throws SQLException
    {
        column(paramInt);
        return false;
    }

    public boolean isCaseSensitive(int paramInt) throws SQLException
    {
        int i = column(paramInt).getSqlType();
        return (i == Types.CHAR) || (i == Types.VARCHAR) || (i == Types.LONGVARCHAR) || (i == Types.CLOB);
    }

    public boolean isSearchable(int paramInt) throws SQLException
    {
        column(paramInt);
        return true;
    }

    public boolean isCurrency(int paramInt) throws SQLException
    {
        column(paramInt);
        return false;
    }

    public int isNullable(int paramInt) throws SQLException
    {
        return column(paramInt).hasFlag(1) ? columnNullable : columnNoNulls;
    }

    public boolean isSigned(int paramInt) throws SQLException
    {
        switch (column(paramInt).getSqlType())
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

    public int getColumnDisplaySize(int paramInt) throws SQLException
    {
        ColumnDescriptor cd = column(paramInt);

        switch (cd.getSqlType())
        {
        case Types.DECIMAL:
        case Types.NUMERIC:
            return cd.getPrecision() + 2;
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.TINYINT:
        case Types.REAL:
        case Types.DOUBLE:
            return getPrecision(paramInt) + 1;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
            return 2 * getPrecision(paramInt);
        }

        return getPrecision(paramInt);
    }

    public String getColumnLabel(int paramInt) throws SQLException
    {
        ColumnDescriptor cd = column(paramInt);
        return (cd.label != null) && (cd.label.length() > 0) ? cd.label : cd.name;
    }

    public String getColumnName(int paramInt) throws SQLException
    {
        return column(paramInt).name;
    }

    public String getSchemaName(int paramInt) throws SQLException
    {
        return column(paramInt).schemaName;
    }

    public int getPrecision(int paramInt) throws SQLException
    {
        ColumnDescriptor cd = column(paramInt);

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

        return cd.declaredLength;
    }

    public int getScale(int paramInt) throws SQLException
    {
        return column(paramInt).getScale();
    }

    public String getTableName(int paramInt) throws SQLException
    {
        return column(paramInt).tableName;
    }

    public String getCatalogName(int paramInt) throws SQLException
    {
        column(paramInt);
        return "";
    }

    public int getColumnType(int paramInt) throws SQLException
    {
        return column(paramInt).getSqlType();
    }

    public String getColumnTypeName(int paramInt) throws SQLException
    {
        int type = column(paramInt).getSqlType();
        for (Object[] row : Db2MetaData.TYPES)
        {
            if (((Integer) row[1]).intValue() == type)
            {
                return (String) row[0];
            }
        }
        return JDBCType.valueOf(type).getName();
    }

    public boolean isReadOnly(int paramInt) throws SQLException
    {
        column(paramInt);
        return !this.updatable;
    }

    public boolean isWritable(int paramInt) throws SQLException
    {
        column(paramInt);
        return this.updatable;
    }

    public boolean isDefinitelyWritable(int paramInt) throws SQLException
    {
        column(paramInt);
        return false;
    }

    /**
     * The class getObject returns for the column.
     */
    public String getColumnClassName(int paramInt) throws SQLException
    {
        switch (column(paramInt).getSqlType())
        {
        case Types.BIT:
        case Types.BOOLEAN:
            return "java.lang.Boolean";
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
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

        return "java.lang.String";
    }

    /**
     * From the extended describe when the server sent it (1 in, 2 in/out, 4 out, as in JDBC);
     * 0 (unknown) otherwise.
     */
    public int getParameterMode(int paramInt) throws SQLException
    {
        return column(paramInt).parameterMode;
    }

    public int getParameterType(int paramInt) throws SQLException
    {
        return getColumnType(paramInt);
    }

    public String getParameterTypeName(int paramInt) throws SQLException
    {
        return getColumnTypeName(paramInt);
    }

    public String getParameterClassName(int paramInt) throws SQLException
    {
        return getColumnClassName(paramInt);
    }

    public <T> T unwrap(Class<T> paramClass) throws SQLException
    {
        return Db2SqlUtil.unwrap(this, paramClass);
    }

    public boolean isWrapperFor(Class<?> paramClass) throws SQLException
    {
        return paramClass.isInstance(this);
    }
}
