package hit.db2sql;

import java.sql.Types;

/**
 * One column or parameter: its FD:OCA type (typeCode, odd codes nullable), the JDBC type
 * ColumnValue switches on, and the byte length a row value takes. sqlType holds the CCSID the
 * column's characters are decoded with, which is how ColumnValue passes it to CharConverter.
 */
class ColumnDescriptor
{
    String name;

    String label;

    String typeName;

    /**
     * Byte length of a fixed value, or the maximum of a varying one (LOBs: the 4-byte length or
     * locator in the row).
     */
    int length;

    int precision;

    int scale;

    /**
     * SQLTYPE as the SQLDA gives it (e.g. 496 INTEGER), 0 when unknown.
     */
    int db2Type;

    int sqlType;

    int ccsid;

    int format;

    int encodingId;

    int typeCode = 0;

    int jdbcType = Types.OTHER;

    boolean nullable;

    boolean varying = false;

    boolean resolved = false;

    boolean longFormat = false;

    boolean needsRefresh = false;

    /**
     * Length as described (the maximum for LOBs), before setDescriptor derives the row length.
     */
    int declaredLength;

    int parameterMode = 0;

    String schemaName = "";

    String tableName = "";

    /**
     * typeName is the type name CodePoints.typeName gives; when CodePoints knows it the
     * descriptor is derived from it and length as from QRYDSC.
     */
    ColumnDescriptor(String name, String label, String typeName,
            int length, int precision, int scale, int db2Type, int ccsid,
            boolean nullable, int format, int encodingId)
    {
        this.name = name;
        this.label = label;
        this.typeName = typeName;
        this.length = this.declaredLength = length;
        this.precision = precision;
        this.scale = scale;
        this.db2Type = db2Type;
        this.ccsid = this.sqlType = ccsid;
        this.nullable = nullable;
        this.format = format;
        this.encodingId = encodingId;

        if (typeName != null)
        {
            int i = CodePoints.getTypeCode(typeName);

            if (i > 0)
            {
                setDescriptor(i, length, true);
            }
        }
    }

    /**
     * Builds a result column or parameter from its SQLDA entry.
     */
    ColumnDescriptor(String name, String label, int db2Type, int length,
            int precision, int scale, int ccsid, int format, int encodingId)
    {
        this(name, label, null, length, precision, scale, db2Type,
                ccsid, (db2Type & 1) == 1, format, encodingId);

        int i = toTypeCode(db2Type, length, ccsid);

        if (i != 0)
        {
            // The FD:OCA length of a decimal is precision << 8 | scale, and a LOB carries a
            // 4-byte length in the row.
            int j = (i & ~1) == 14 || (i & ~1) == 16 ? precision << 8 | scale
                    : (i & ~1) >= 200 ? 0x8004 : length;
            setDescriptor(i, j, true);
        }
    }

    /**
     * Maps an SQLTYPE to its FD:OCA type; CHAR types with CCSID 65535 are bit data.
     */
    static int toTypeCode(int db2Type, int length, int ccsid)
    {
        int i = db2Type & 1;
        boolean bitData = ccsid == 65535;

        switch (db2Type & ~1)
        {
        case 384: return 0x20 | i;
        case 388: return 0x22 | i;
        case 392: return 0x24 | i;
        case 404: return 0xC8 | i;
        case 408: return 0xCA | i;
        case 412: return 0xCC | i;
        case 448: return (bitData ? 0x28 : 0x32) | i;
        case 452: return (bitData ? 0x26 : 0x30) | i;
        case 456: return (bitData ? 0x2A : 0x34) | i;
        case 464: return 0x38 | i;
        case 468: return 0x36 | i;
        case 472: return 0x3A | i;
        case 480: return (length == 4 ? 0x0C : 0x0A) | i;
        case 484: return 0x0E | i;
        case 488: return 0x10 | i;
        case 492: return 0x16 | i;
        case 496: return 0x02 | i;
        case 500: return 0x04 | i;
        case 960: return 0x18 | i;
        case 964: return 0x1A | i;
        case 968: return 0x1C | i;
        }

        return 0;
    }

    /**
     * Derives the JDBC type, flags and byte length from an FD:OCA type and length. An odd type
     * is nullable; the VAR and LONG families carry a 2-byte length prefix.
     */
    void setDescriptor(int typeCode, int length, boolean resolved)
    {
        this.typeCode = typeCode;
        this.nullable = (typeCode & 1) == 1;
        this.varying = false;
        this.length = length;

        switch (typeCode & ~1)
        {
        case 0x02: this.jdbcType = Types.INTEGER; break;
        case 0x04: this.jdbcType = Types.SMALLINT; break;
        case 0x06: this.jdbcType = Types.TINYINT; break;
        case 0x0A: this.jdbcType = Types.DOUBLE; break;
        case 0x0C: this.jdbcType = Types.REAL; break;
        case 0x16: this.jdbcType = Types.BIGINT; break;
        case 0x0E:
        case 0x10:
            // Packed decimal takes precision / 2 + 1 bytes, zoned decimal one per digit.
            this.jdbcType = (typeCode & ~1) == 0x0E ? Types.DECIMAL : Types.NUMERIC;
            this.precision = length >> 8 & 0xFF;
            this.scale = length & 0xFF;
            this.length = this.jdbcType == Types.DECIMAL ? this.precision / 2 + 1 : this.precision;
            break;
        case 0x20: this.jdbcType = Types.DATE; break;
        case 0x22: this.jdbcType = Types.TIME; break;
        case 0x24: this.jdbcType = Types.TIMESTAMP; break;
        case 0x26: this.jdbcType = Types.BINARY; break;
        case 0x28: this.jdbcType = Types.VARBINARY; this.varying = true; break;
        case 0x2A: this.jdbcType = Types.LONGVARBINARY; this.varying = true; break;
        case 0x30:
        case 0x36:
        case 0x3C:
            this.jdbcType = this.ccsid == 65535 ? Types.BINARY : Types.CHAR;
            break;
        case 0x32:
        case 0x38:
        case 0x3E:
            this.jdbcType = this.ccsid == 65535 ? Types.VARBINARY : Types.VARCHAR;
            this.varying = true;
            break;
        case 0x34:
        case 0x3A:
        case 0x40:
            this.jdbcType = this.ccsid == 65535 ? Types.LONGVARBINARY : Types.LONGVARCHAR;
            this.varying = true;
            break;
        case 0x18:
        case 0xC8:
            this.jdbcType = Types.BLOB;
            this.length = 4;
            break;
        case 0x1A:
        case 0x1C:
        case 0xCA:
        case 0xCC:
        case 0xCE:
            this.jdbcType = Types.CLOB;
            this.length = 4;
            break;
        default:
            this.jdbcType = Types.OTHER;
        }

        this.resolved = resolved && this.jdbcType != Types.OTHER;

        Object[] typeInfo = CodePoints.lookup(typeCode);

        if (typeInfo != null)
        {
            this.typeName = CodePoints.typeName(typeInfo);
        }
    }

    int getSqlType()
    {
        return this.jdbcType;
    }

    /**
     * The type name handed to CodePoints.getTypeCode.
     */
    String getType()
    {
        return this.typeName;
    }

    String getTypeName()
    {
        return this.typeName;
    }

    int getLength()
    {
        return this.length;
    }

    int getScale()
    {
        return this.scale;
    }

    int getPrecision()
    {
        return this.precision;
    }

    int getCcsid()
    {
        return this.ccsid;
    }

    void setCcsid(int ccsid)
    {
        this.ccsid = this.sqlType = ccsid;
    }

    boolean isResolved()
    {
        return this.resolved;
    }

    boolean isLongFormat()
    {
        return this.longFormat;
    }

    /**
     * 1: a null indicator precedes the value. 2: a 2-byte length precedes it.
     */
    boolean hasFlag(int flag)
    {
        return flag == 1 ? this.nullable : flag == 2 && this.varying;
    }

    /**
     * True for LOB columns, the ones sendOutputOverride asks to receive as 4-byte locators.
     */
    boolean isLob()
    {
        return this.jdbcType == Types.BLOB || this.jdbcType == Types.CLOB;
    }

    /**
     * Bytes a value takes in a row, null indicator and length prefix included.
     */
    int getRowLength()
    {
        return this.length + (this.nullable ? 1 : 0) + (this.varying ? 2 : 0);
    }

    public String toString()
    {
        return new StringBuffer().append(this.name).append(" type=").append(this.typeName)
                .append(" (").append(this.typeCode).append(", jdbc ").append(this.jdbcType)
                .append(") length=").append(this.length).append(" precision=")
                .append(this.precision).append(" scale=").append(this.scale)
                .append(" ccsid=").append(this.ccsid)
                .append(this.nullable ? " nullable" : "").toString();
    }
}
