/*
 * Holds one column's value for the current row of a Db2ResultSet and converts it on request into
 * the JDBC getter types. readFrom parses the value from the connection stream: an optional header
 * that may carry an SQLCA, a null indicator, an optional length, then the bytes. The bytes are
 * kept as a slice (rawData, offset, length), either copied or pointing into the connection buffer,
 * and small integers and LOB lengths are decoded at once into intValue. Each getter first defers
 * to an attached LobLocator, then checks the null flag, then switches on the descriptor's
 * java.sql.Types code, and many route through getDouble, getString or getTimestamp.
 */
package hit.db2sql;

import hit.db2io.HexInputStream;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * One instance is reused row after row: readFrom overwrites the slice, the null flag and intValue,
 * so any getter reflects only the most recent read.
 */
class ColumnValue extends ColumnValueBase {

   /**
    * The value is the range rawData[offset, offset + length); rawData stays null for a null value
    * and for a zero-length value.
    */
   private byte[] rawData;
   private int offset;
   private int length;
   /**
    * isNull follows each readFrom, while isNullSet is only set by the second constructor and
    * readFrom never changes it.
    */
   public boolean isNull = false;
   public boolean isNullSet = false;

   /**
    * Records whether the last readFrom expected a header byte before the column in the short
    * format.
    */
   boolean headerFlag = false;
   /**
    * Decoded in readFrom for BIT, BOOLEAN, TINYINT, SMALLINT and INTEGER columns; for BLOB and
    * CLOB it holds the four-byte length read from the column bytes.
    */
   protected int intValue = 0;
   protected Db2ResultSet context = null;

   /**
    * Taken by reference from the result set, so every date and time conversion here sets fields on
    * that shared Calendar.
    */
   Calendar calendar = null;

   /**
    * When lobLocator is set it wins over defaultLocator; when either is present every getter
    * delegates to it and ignores the slice.
    */
   protected LobLocator lobLocator = null;
   protected LobLocator defaultLocator = null;

   /**
    * Filled only through setLobData; when present, getBlob and getClob build in-memory objects
    * from it instead of lazy ones.
    */
   private byte[] lobBytes = null;

   /**
    * Decode buffer for character columns, reused between rows and grown by readFrom to at least
    * the data length.
    */
   private char[] charBuf = null;

   ColumnValue(Db2ResultSet context) throws SQLException {
      this.context = context;
      this.calendar = context.calendar;
   }

   /**
    * Both null flags start equal to the argument; a later readFrom resets isNull but leaves
    * isNullSet as built.
    */
   ColumnValue(Db2ResultSet context, boolean isNull) throws SQLException {
      this.context = context;
      this.isNull = isNull;
      this.isNullSet = isNull;
      this.calendar = context.calendar;
   }

   /**
    * Returns null for a null locator value, a null column or a zero-length value (no rawData);
    * unsupported types throw.
    */
   final InputStream getAsciiStream(ColumnDescriptor cd) throws SQLException {
      LobLocator theLocator = lobLocator == null ? defaultLocator : lobLocator;
      if (theLocator != null) {
         return theLocator.isNullValue() ? null : theLocator.openStream();
      } else if (this.rawData != null && !isNull) {
         switch (cd.getSqlType()) {
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
                // Binary data is handed to HexInputStream over the raw slice, so the bytes pass
                // through that stream's encoding rather than being returned as they are.
                return new HexInputStream(new ByteArrayInputStream(this.rawData, this.offset, this.length));
            case Types.CHAR:
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
                // Character data goes through CharConverter.toAsciiBytes with cd.sqlType as its
                // encoding argument before being streamed.
                return new ByteArrayInputStream(CharConverter.toAsciiBytes(cd.sqlType, this.rawData, this.offset, this.length));
            default:
                this.throwTypeError(cd);
         }
      }
      return null;
   }

   /**
    * A positive scale rounds the result half-up to that many places; zero or a negative scale
    * keeps the scale the conversion produced.
    */
   final BigDecimal getBigDecimal(int scale, ColumnDescriptor cd) throws SQLException {
      LobLocator theLocator = lobLocator == null ? defaultLocator : lobLocator;
      BigDecimal ret;
      if (theLocator != null) {
         return theLocator.isNullValue() ? null : theLocator.getBigDecimal();
      } else if (this.rawData != null && !this.isNull) {
         ret = null;
         switch (cd.getSqlType()) {
            case Types.BIT:
            case Types.TINYINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.BOOLEAN:
                // new BigDecimal(double) keeps the exact binary value, so a REAL holding 0.1f
                // becomes 0.100000001490116119384765625 unless a positive scale rounds it.
                double doubleValue = this.getDouble(cd);
                ret = new BigDecimal(doubleValue);
                break;
            case Types.BIGINT:
                // BIGINT skips the double step so all 64 bits stay exact, e.g. 9007199254740993
                // survives unchanged.
                ret = BigDecimal.valueOf(this.getLong(cd));
                break;
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                // Number text is read exactly; other text takes getDouble's boolean fallback.
                try {
                   ret = new BigDecimal(this.getString(cd).trim());
                } catch (NumberFormatException e) {
                   ret = new BigDecimal(this.getDouble(cd));
                }
                break;
            case Types.NUMERIC:
                // The unpacked digits are parsed as a decimal BigInteger and used as the unscaled
                // value with the column scale: unscaled 12345 at scale 2 gives 123.45.
                ret = new BigDecimal(new BigInteger(Db2SqlUtil.unpackIntegerDecimal(this.rawData, this.offset, this.length)), cd.getScale());
                break;
            case Types.DECIMAL:
                // Same construction as NUMERIC but with the DECIMAL unpacking routine; the digit
                // string becomes the unscaled value.
                ret = new BigDecimal(new BigInteger(Db2SqlUtil.unpackDecimal(this.rawData, this.offset, this.length)), cd.getScale());
                break;
            default:
                this.throwTypeError(cd);
         }
         // Example: 123.455 with scale 2 becomes 123.46 under ROUND_HALF_UP; the default branch
         // never reaches here because throwTypeError throws.
         if (scale > 0) {
            ret = ret.setScale(scale, BigDecimal.ROUND_HALF_UP);
         }
         return ret;
      } else {
         return null;
      }
   }

   /**
    * Character columns are streamed as their undecoded bytes, unlike getAsciiStream and
    * getCharacterStream, which convert them first.
    */
   public InputStream getBinaryStream(ColumnDescriptor cd) throws SQLException {
      LobLocator theLocator = lobLocator == null ? defaultLocator : lobLocator;
      Blob b;
      byte[] bb;
      if (theLocator != null) {
         return theLocator.isNullValue() ? null : theLocator.openStream();
      } else if (this.rawData != null && !this.isNull) {
         switch (cd.getSqlType()) {
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                return new ByteArrayInputStream(this.rawData, this.offset, this.length);
            case Types.BLOB:
               // A BLOB is materialised in full through getBlob and copied into a new stream; the
               // int cast limits it to the int range.
               b = this.getBlob(cd);
               bb = b.getBytes(1L, (int)b.length());
               return new ByteArrayInputStream(bb);
            default:
                this.throwTypeError(cd);
         }
      }
      return null;
   }

   /**
    * Unlike most getters this one does not require rawData, since a BLOB's content can come from
    * lobBytes or be fetched lazily.
    */
   final Blob getBlob(ColumnDescriptor cd) throws SQLException {
      LobLocator theLocator = lobLocator == null ? defaultLocator : lobLocator;
      if (theLocator != null) {
         return theLocator.isNullValue() ? null : theLocator.getBlob();
      } else if (this.isNull) {
         return null;
      } else {
         // throwTypeError always throws, so only BLOB columns get past this
         // check.
         if (cd.getSqlType() != Types.BLOB) {
            this.throwTypeError(cd);
         }

         // LazyBlob receives this column and its descriptor, so it reads through this object when
         // its content is asked for.
         return this.lobBytes != null ? new ByteArrayBlob(this.lobBytes) : new LazyBlob(this, cd);
      }
   }

   /**
    * Every branch returns a fresh array, so callers never hold a reference into rawData, which may
    * be the connection's shared buffer.
    */
   final byte[] getBytes(ColumnDescriptor cd) throws SQLException {
      LobLocator theLocator = lobLocator == null ? defaultLocator : lobLocator;
      if (theLocator != null) {
         return theLocator.isNullValue() ? null : theLocator.getBytes();
      } else if (this.rawData != null && !this.isNull) {
         switch (cd.getSqlType()) {
            case Types.BLOB:
               Blob b = this.getBlob(cd);
               return b.getBytes(1L, (int)b.length());
            default:
               // Copies exactly length bytes from offset, e.g. offset 40 and length 3 yield the
               // bytes at 40, 41 and 42.
               byte[] dd = new byte[this.length];
               System.arraycopy(this.rawData, this.offset, dd, 0, this.length);
               return dd;
         }
      } else {
         // A zero-length value has no rawData, but it is empty, not null.
         return this.isNull ? null : new byte[0];
      }
   }

   /**
    * Only character types are accepted; the text is decoded into charBuf and the reader reads that
    * buffer directly, so its content holds until this column decodes again.
    */
   public Reader getCharacterStream(ColumnDescriptor cd) throws SQLException {
      LobLocator theLocator = lobLocator == null ? defaultLocator : lobLocator;
      if (theLocator != null) {
         return theLocator.isNullValue() ? null : theLocator.getReader();
      } else if (!this.isNull && this.rawData != null) {
         switch (cd.getSqlType()) {
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                if (this.charBuf == null) {
                    // Sized from the descriptor length when readFrom has not allocated it;
                    // readFrom already grows it to cover the actual data length.
                    this.charBuf = new char[cd.getLength()];
                }
                int decodedLen = CharConverter.decodeChars(cd.sqlType, this.rawData, this.offset, this.length, this.charBuf);
                return new CharArrayReader(this.charBuf, 0, decodedLen);
            default:
                this.throwTypeError(cd);
         }
      }
      return null;
   }

   /**
    * Unsupported types throw before any buffer is touched; with lobBytes the whole array is
    * decoded eagerly, otherwise LazyClob reads on demand.
    */
   final Clob getClob(ColumnDescriptor cd) throws SQLException {
      LobLocator theLocator = lobLocator == null ? defaultLocator : lobLocator;
      if (theLocator != null) {
         return theLocator.isNullValue() ? null : theLocator.getClob();
      } else if (this.isNull) {
         return null;
      } else {
         if (cd.getSqlType() != Types.CLOB) {
            this.throwTypeError(cd);
         }

         if (this.lobBytes != null) {
            // One char per input byte is allocated, and the clob covers only the strLen chars the
            // decoder reports.
            this.charBuf = new char[this.lobBytes.length];
            int strLen = CharConverter.decodeChars(cd.sqlType, this.lobBytes, 0, this.charBuf.length, this.charBuf);
            return new CharArrayClob(this.charBuf, 0, strLen);
         } else {
            return new LazyClob(this, cd);
         }
      }
   }

   /**
    * Goes through getTimestamp, whose DATE branch zeroes the time fields, and keeps its
    * milliseconds in a java.sql.Date.
    */
   final Date getDate(ColumnDescriptor cd) throws SQLException {
      LobLocator theLocator = lobLocator == null ? defaultLocator : lobLocator;
      if (theLocator != null) {
         return theLocator.isNullValue() ? null : theLocator.getDate();
      } else {
         Timestamp t = this.getTimestamp(cd);
         return t != null ? new Date(t.getTime()) : null;
      }
   }

   // converts MM-DD-YYYY to YYYY-MM-DD, other forms are returned unchanged
   final String formatDate(int encodingId) {
      // Needs at least three chars to test position 2 and ten to rebuild the date; positions 6-9
      // become the year, 0-1 the month and 3-4 the day.
      char[] cc = new char[this.length];
      CharConverter.decodeChars(encodingId, this.rawData, this.offset, this.length, cc);
      if (cc[2] == '-') {
         char[] oo = new char[]{cc[6], cc[7], cc[8], cc[9], '-', cc[0], cc[1], '-', cc[3], cc[4]};
         return new String(oo);
      } else {
         return new String(cc);
      }
   }

   /**
    * A locator value is returned as is; otherwise a null or zero-length value yields 0.0, and an
    * IOException while reading float bytes also leaves 0.0.
    */
   final double getDouble(ColumnDescriptor cd) throws SQLException {
      LobLocator theLocator = lobLocator == null ? defaultLocator : lobLocator;
      if (theLocator != null) {
         return theLocator.getDouble();
      } else {
         double dl = 0.0D;

         try {
            if (this.rawData != null && !this.isNull) {
               switch (cd.getSqlType()) {
                  case Types.BIT:
                  case Types.TINYINT:
                  case Types.INTEGER:
                  case Types.SMALLINT:
                  case Types.BOOLEAN:
                     dl = this.getInt(cd);
                     break;
                  case Types.BIGINT:
                     dl = (double)this.getLong(cd);
                     break;
                  case Types.LONGVARCHAR:
                  case Types.CHAR:
                  case Types.VARCHAR:
                     String s = this.getString(cd).trim();

                     try {
                        // Accepts any text Double parses, e.g. "1.5e2" gives 150.0 and "-0.25"
                        // gives -0.25; other text falls to the boolean check.
                        dl = new Double(s);
                     } catch (NumberFormatException e) {
                        s = s.toLowerCase();
                        // Comparison is on lowercased text, so "YES", "True" and "y" give 1.0
                        // while "no" or "abc" give 0.0.
                        if (!s.equals("true") && !s.equals("yes") && !s.equals("y")) {
                           dl = 0.0D;
                        } else {
                           dl = 1.0D;
                        }
                     }
                     break;
                  case Types.NUMERIC:
                  case Types.DECIMAL:
                     // The column scale is passed so the BigDecimal keeps its stored precision
                     // before being narrowed to double.
                     BigDecimal bd = this.getBigDecimal(cd.getScale(), cd);
                     if (bd != null) {
                        dl = bd.doubleValue();
                     }
                     break;
                  case Types.FLOAT:
                  case Types.REAL:
                     // Format 3 reads the four bytes in reversed order; format 1 is decoded by
                     // Db2SqlUtil.decodeIbmFloat; any other format reads them in order as a Java
                     // float.
                     if (cd.format == 3) {
                        dl = (double)(new DataInputStream(new ByteArrayInputStream(Db2SqlUtil.reverseBytesRange(this.rawData, this.offset, this.length)))).readFloat();
                     } else if (cd.format == 1) {
                        dl = (double)Db2SqlUtil.decodeIbmFloat(this.rawData, this.offset, this.length);
                     } else {
                        dl = (double)(new DataInputStream(new ByteArrayInputStream(this.rawData, this.offset, this.length))).readFloat();
                     }
                     break;
                  case Types.DOUBLE:
                     // The same three-way choice as for FLOAT, applied to eight-byte values and
                     // readDouble.
                     if (cd.format == 3) {
                        dl = new DataInputStream(new ByteArrayInputStream(Db2SqlUtil.reverseBytesRange(this.rawData, this.offset, this.length))).readDouble();
                     } else if (cd.format == 1) {
                        dl = Db2SqlUtil.decodeIbmDouble(this.rawData, this.offset, this.length);
                     } else {
                        dl = new DataInputStream(new ByteArrayInputStream(this.rawData, this.offset, this.length)).readDouble();
                     }
                     break;
                  default:
                     this.throwTypeError(cd);
               }
            }
         } catch (IOException e) {
         }

         return dl;
      }
   }

   /**
    * Integral types return intValue as decoded by readFrom; wider and textual types go through
    * getDouble and are truncated toward zero.
    */
   final int getInt(ColumnDescriptor cd) throws SQLException {
      int ret = 0;
      LobLocator theLocator = lobLocator == null ? defaultLocator : lobLocator;
      if (theLocator != null) {
         return theLocator.getInt();
      } else if (!this.isNull && this.rawData != null) {
         switch (cd.getSqlType()) {
            case Types.BIT:
            case Types.TINYINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.BOOLEAN:
               return this.intValue;
            case Types.BIGINT:
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.VARCHAR:
                // The double-to-int cast truncates toward zero and saturates, so "3.9" gives 3,
                // "-3.9" gives -3 and a BIGINT of 5000000000 gives 2147483647.
                return (int)this.getDouble(cd);
            default:
                this.throwTypeError(cd);
         }
         // Only reached if throwTypeError returned, which it never does; it exists so the method
         // has a return on every path.
         return ret;
      } else {
         return 0;
      }
   }

   /**
    * Reads four bytes from offset: without reverse the first byte is most significant, so 00 00 01
    * 02 gives 258; with reverse the last byte is most significant, so the same bytes give
    * 0x02010000.
    */
   private static final int readInt(byte[] b, int offset, boolean reverse) {
      int b4 = b[offset++] & 255;
      int b3 = b[offset++] & 255;
      int b2 = b[offset++] & 255;
      int b1 = b[offset] & 255;
      return reverse ? (b1 << 24) + (b2 << 16) + (b3 << 8) + b4 : (b4 << 24) + (b3 << 16) + (b2 << 8) + b1;
   }

   /**
    * Returns the value decoded by readFrom without any type check or null check.
    */
   final int getStoredInt() {
      return this.intValue;
   }

   /**
    * For BLOB and CLOB this is the big-endian length decoded in readFrom; other types throw, and
    * the return after throwTypeError is never reached.
    */
   final int getLobLength(ColumnDescriptor cd) throws SQLException {
      switch (cd.getSqlType()) {
         case Types.BLOB:
         case Types.CLOB:
            return this.intValue;
         default:
            this.throwTypeError(cd);
            return this.intValue;
      }
   }

   /**
    * Null and zero-length values give 0; a RuntimeException, such as an index error on fewer than
    * eight bytes, also leaves the result at 0.
    */
   final long getLong(ColumnDescriptor cd) throws SQLException {
      LobLocator theLocator = lobLocator == null ? defaultLocator : lobLocator;
      if (theLocator != null) {
         return theLocator.getLong();
      } else {
         long ret = 0L;

         try {
            if (this.rawData != null && !this.isNull) {
               switch (cd.getSqlType()) {
                  case Types.BIT:
                  case Types.TINYINT:
                  case Types.INTEGER:
                  case Types.SMALLINT:
                  case Types.BOOLEAN:
                     ret = (long)this.intValue;
                     break;
                  case Types.BIGINT:
                     int pos = this.offset;
                     long b1 = (long)(this.rawData[pos++] & 255);
                     long b2 = (long)(this.rawData[pos++] & 255);
                     long b3 = (long)(this.rawData[pos++] & 255);
                     long b4 = (long)(this.rawData[pos++] & 255);
                     long b5 = (long)(this.rawData[pos++] & 255);
                     long b6 = (long)(this.rawData[pos++] & 255);
                     long b7 = (long)(this.rawData[pos++] & 255);
                     long b8 = (long)(this.rawData[pos] & 255);
                     // Format 3 treats the last of the eight bytes as most significant; every
                     // other format treats the first as most significant.
                     if (cd.format == 3) {
                        ret = (b8 << 56) + (b7 << 48) + (b6 << 40) + (b5 << 32) + (b4 << 24) + (b3 << 16) + (b2 << 8) + b1;
                     } else {
                        ret = (b1 << 56) + (b2 << 48) + (b3 << 40) + (b4 << 32) + (b5 << 24) + (b6 << 16) + (b7 << 8) + b8;
                     }
                     break;
                  case Types.LONGVARCHAR:
                  case Types.CHAR:
                  case Types.VARCHAR:
                     String s = this.getString(cd).trim();

                     try {
                        // A number with a fraction is truncated toward zero, as getInt does, and
                        // capped at the long range. The same boolean fallback as in getDouble
                        // applies here, giving 1 or 0.
                        ret = new BigDecimal(s).max(BigDecimal.valueOf(Long.MIN_VALUE)).min(BigDecimal.valueOf(Long.MAX_VALUE)).longValue();
                     } catch (NumberFormatException e) {
                        s = s.toLowerCase();
                        if (!s.equals("true") && !s.equals("yes") && !s.equals("y")) {
                           ret = 0L;
                        } else {
                           ret = 1L;
                        }
                     }
                     break;
                  case Types.NUMERIC:
                  case Types.DECIMAL:
                     BigDecimal bd = this.getBigDecimal(cd.getScale(), cd);
                     if (bd != null) {
                        // Exact within the long range, capped at its ends past it.
                        ret = bd.max(BigDecimal.valueOf(Long.MIN_VALUE)).min(BigDecimal.valueOf(Long.MAX_VALUE)).longValue();
                     }
                     break;
                  case Types.FLOAT:
                  case Types.REAL:
                  case Types.DOUBLE:
                     // The cast truncates toward zero and saturates at the long range; NaN becomes
                     // 0.
                     ret = (long)this.getDouble(cd);
                     break;
                  default:
                     this.throwTypeError(cd);
               }
            }
         } catch (RuntimeException e) {
         }

         return ret;
      }
   }

   /**
    * Null is checked before the switch, so the typed getters below are only reached for non-null
    * values or for locators reporting a value.
    */
   final Object getObject(ColumnDescriptor cd) throws SQLException {
      LobLocator theLocator = lobLocator == null ? defaultLocator : lobLocator;
      if (theLocator != null) {
         if (theLocator.isNullValue()) {
            return null;
         }
      } else if (this.isNull) {
         return null;
      }

      switch (cd.getSqlType()) {
         case Types.BIT:
         case Types.BOOLEAN:
            // BIT and BOOLEAN become Boolean.TRUE for any non-zero intValue, so a stored 2 would
            // also read as true.
            return new Boolean(this.getInt(cd) != 0);
         case Types.TINYINT:
         case Types.INTEGER:
         case Types.SMALLINT:
            return new Integer(this.getInt(cd));
         case Types.BIGINT:
            return new Long(this.getLong(cd));
         case Types.LONGVARBINARY:
         case Types.VARBINARY:
         case Types.BINARY:
            return this.getBytes(cd);
         case Types.LONGVARCHAR:
         case Types.CHAR:
         case Types.VARCHAR:
            return this.getString(cd);
         case Types.NUMERIC:
         case Types.DECIMAL:
            return this.getBigDecimal(cd.getScale(), cd);
         case Types.FLOAT:
         case Types.REAL:
            // FLOAT and REAL are returned as Float, narrowing the double that getDouble produced.
            return new Float(this.getDouble(cd));
         case Types.DOUBLE:
            return new Double(this.getDouble(cd));
         case Types.DATE:
            return this.getDate(cd);
         case Types.TIME:
            return this.getTime(cd);
         case Types.TIMESTAMP:
            return this.getTimestamp(cd);
         case Types.BLOB:
            return this.getBlob(cd);
         case Types.CLOB:
            return this.getClob(cd);
         default:
            this.throwTypeError(cd);
            return null;
      }
   }

   /**
    * Without reverse the first byte is the high byte, so 01 02 gives 258; with reverse the second
    * is high, giving 513; the short cast keeps the sign, so FF FF gives -1.
    */
   private static final short readShort(byte[] b, int offset, boolean reverse) {
      int b1 = b[offset++] & 255;
      int b2 = b[offset] & 255;
      return reverse ? (short)((b2 << 8) + b1) : (short)((b1 << 8) + b2);
   }

   /**
    * Zero length returns "" before the switch, so every branch below can assume rawData is set
    * and, for character types, that readFrom sized charBuf.
    */
   final String getString(ColumnDescriptor cd) throws SQLException {
      String sv = null;
      LobLocator theLocator = lobLocator == null ? defaultLocator : lobLocator;
      if (theLocator != null) {
         return theLocator.isNullValue() ? null : theLocator.getString();
      }

      if (this.isNull) {
         return null;
      }
      if (this.length == 0) {
         // handle zero length for everything
         return "";
      }

      switch (cd.getSqlType()) {
         case Types.BIT:
         case Types.TINYINT:
         case Types.INTEGER:
         case Types.SMALLINT:
         case Types.BOOLEAN:
            sv = String.valueOf(this.intValue);
            break;
         case Types.BIGINT:
            sv = Long.toString(this.getLong(cd));
            break;
         case Types.LONGVARBINARY:
         case Types.VARBINARY:
         case Types.BINARY:
            sv = Db2SqlUtil.encodeHexTable(this.rawData, this.offset, this.length);
            break;
         case Types.LONGVARCHAR:
         case Types.CHAR:
         case Types.VARCHAR:
            // Decodes into the shared charBuf and copies only the decoded chars into the new
            // String, so later reuse of charBuf does not affect the result.
            int decodedLen = CharConverter.decodeChars(cd.sqlType, this.rawData, this.offset, this.length, this.charBuf);
            sv = new String(this.charBuf, 0, decodedLen);
            break;
         case Types.NUMERIC:
            // falls back to the raw bytes when the value cannot be converted
            try {
               // getObject routes NUMERIC to getBigDecimal with the column scale, so the text is
               // that BigDecimal's toString form.
               Object value = getObject(cd);
               if (value != null) {
                  sv = value.toString();
               }
            } catch (Exception e) {
               sv = Db2SqlUtil.bytesToHexStringRange(this.rawData, this.offset, this.length);
            }
            break;
         case Types.DECIMAL:
            // DECIMAL text comes straight from the packed bytes with the column scale rather than
            // through BigDecimal.
            sv = Db2SqlUtil.unpackDecimalWithScale(this.rawData, this.offset, this.length, cd.getScale());
            break;
         case Types.FLOAT:
         case Types.REAL:
            sv = Float.toString((float)this.getDouble(cd));
            break;
         case Types.DOUBLE:
            sv = Double.toString(this.getDouble(cd));
            break;
         case Types.DATE:
            // DATE, TIME and TIMESTAMP are decoded from their stored text and only reformatted,
            // never parsed into Calendar values.
            sv = this.formatDate(cd.sqlType);
            break;
         case Types.TIME:
            sv = this.formatTime(cd.sqlType);
            break;
         case Types.TIMESTAMP:
            sv = this.formatTimestamp(cd.sqlType);
            break;
         case Types.BLOB:
            Blob blob = this.getBlob(cd);
            int blobSize = (int)blob.length();
            // BLOB text is whatever Db2SqlUtil.bytesToHexTable makes of the full content; an empty
            // BLOB gives "".
            sv = blobSize == 0 ? "" : Db2SqlUtil.bytesToHexTable(blob.getBytes(1L, blobSize));
            break;
         case Types.CLOB:
            Clob clob = this.getClob(cd);
            int clobSize = (int)clob.length();
            sv = clobSize == 0 ? "" : clob.getSubString(1L, clobSize);
            break;
         default:
            this.throwTypeError(cd);
      }

      return sv;
   }

   /**
    * Goes through getTimestamp, whose TIME branch sets only hour, minute and second on a cleared
    * calendar.
    */
   final Time getTime(ColumnDescriptor cd) throws SQLException {
      LobLocator theLocator = lobLocator == null ? defaultLocator : lobLocator;
      if (theLocator != null) {
         return theLocator.isNullValue() ? null : theLocator.getTime();
      } else {
         Timestamp t = this.getTimestamp(cd);
         return t != null ? new Time(t.getTime()) : null;
      }
   }

   // assume the encoding is HH:MM:ss
   final String formatTime(int encodingId) {
      // Needs at least eight chars: positions 2 and 5 are forced to ':' and 6-7 are tested for an
      // AM or PM marker.
      char[] cc = new char[this.length];
      CharConverter.decodeChars(encodingId, this.rawData, this.offset, this.length, cc);
      cc[5] = cc[2] = ':';
      // Example: "03:15 PM" becomes "03:15:PM", then the hour maps to 15 and the marker to "00",
      // giving "15:15:00"; text without 'M' at 7 keeps its digits, e.g. "10.20.30" gives
      // "10:20:30".
      if (cc[7] == 'M') {
         // convert PM hours to the 24-hour form
         if (cc[6] == 'P') {
            // 12 PM stays 12; hours 01-09 map to 13-21 and 10 to 22, and any other hour starting
            // with '1' becomes 23.
            if (cc[0] != '1' || cc[1] != '2') {
               if (cc[0] == '0') {
                  if (cc[1] == '1') {
                     cc[0] = '1';
                     cc[1] = '3';
                  } else if (cc[1] == '2') {
                     cc[0] = '1';
                     cc[1] = '4';
                  } else if (cc[1] == '3') {
                     cc[0] = '1';
                     cc[1] = '5';
                  } else if (cc[1] == '4') {
                     cc[0] = '1';
                     cc[1] = '6';
                  } else if (cc[1] == '5') {
                     cc[0] = '1';
                     cc[1] = '7';
                  } else if (cc[1] == '6') {
                     cc[0] = '1';
                     cc[1] = '8';
                  } else if (cc[1] == '7') {
                     cc[0] = '1';
                     cc[1] = '9';
                  } else if (cc[1] == '8') {
                     cc[0] = '2';
                     cc[1] = '0';
                  } else {
                     cc[0] = '2';
                     cc[1] = '1';
                  }
               } else if (cc[1] == '0') {
                  cc[0] = '2';
                  cc[1] = '2';
               } else {
                  cc[0] = '2';
                  cc[1] = '3';
               }
            }
         } else if (cc[0] == '1' && cc[1] == '2') {
            // 12 AM is midnight, hour 00.
            cc[0] = cc[1] = '0';
         }
         // The marker positions become the seconds field, so the result always ends in ":00" when
         // a marker was present.
         cc[6] = cc[7] = '0';
      }

      return new String(cc);
   }

    /**
     * The text is decoded once and then parsed by fixed positions per type; parse failures in the
     * TIME, DATE and TIMESTAMP branches end in the epoch rather than an exception.
     */
    final Timestamp getTimestamp(ColumnDescriptor cd) throws SQLException {
        LobLocator theLocator = lobLocator == null ? defaultLocator : lobLocator;
        if (theLocator != null) {
            return theLocator.isNullValue() ? null : theLocator.getTimestamp();
        } else {
            Timestamp ret = null;
            if (this.rawData != null && !this.isNull) {
                String text = CharConverter.decodeString(cd.sqlType, this.rawData, this.offset, this.length);
                switch (cd.getSqlType()) {
                    case Types.TIME:
                        try {
                            // Only the time-of-day fields are set, on 1970-01-01 (java.sql.Time).
                            this.calendar.clear();
                            this.calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(text.substring(0, 2)));
                            this.calendar.set(Calendar.MINUTE, Integer.parseInt(text.substring(3, 5)));
                            this.calendar.set(Calendar.SECOND, Integer.parseInt(text.substring(6, 8)));
                            ret = new Timestamp(this.calendar.getTime().getTime());
                        } catch (Exception e) {
                            // The fallback parses only hours and minutes, with an AM or PM marker
                            // at position 6 ("03:15 PM" is 15:15, "12:30 AM" is 00:30). If that
                            // fails as well, the result is the epoch.
                            try {
                                int h = Integer.parseInt(text.substring(0, 2));
                                int hour12 = h == 12 && text.substring(6, 7).equals("A") ? 0 : h + (!text.substring(6, 7).equals("P") || h >= 12 ? 0 : 12);
                                this.calendar.set(Calendar.HOUR_OF_DAY, hour12);
                                this.calendar.set(Calendar.MINUTE, Integer.parseInt(text.substring(3, 5)));
                                ret = new Timestamp(this.calendar.getTime().getTime());
                            } catch (Exception e2) {
                                ret = new Timestamp(0L);
                            }
                        }
                        break;
                    case Types.DATE:
                        try {
                            // Expects YYYY-MM-DD: year at 0-3, month at 5-6 and day at 8-9;
                            // Calendar months are zero-based, hence the minus one.
                            this.calendar.set(Calendar.YEAR, Integer.parseInt(text.substring(0, 4)));
                            this.calendar.set(Calendar.MONTH, Integer.parseInt(text.substring(5, 7)) - 1);
                            this.calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(8, 10)));
                            this.calendar.set(Calendar.HOUR_OF_DAY, 0);
                            this.calendar.set(Calendar.MINUTE, 0);
                            this.calendar.set(Calendar.SECOND, 0);
                            ret = new Timestamp(this.calendar.getTime().getTime());
                            // setNanos(0) also drops any milliseconds left in the shared calendar,
                            // since Timestamp.getTime includes the nanos field.
                            ret.setNanos(0);
                        } catch (Exception e) {
                            try {
                                // The fallback reads MM-DD-YYYY: month at 0-1, day at 3-4 and year
                                // at 6-9.
                                this.calendar.set(Calendar.YEAR, Integer.parseInt(text.substring(6, 10)));
                                this.calendar.set(Calendar.MONTH, Integer.parseInt(text.substring(0, 2)) - 1);
                                this.calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(3, 5)));
                                this.calendar.set(Calendar.HOUR_OF_DAY, 0);
                                this.calendar.set(Calendar.MINUTE, 0);
                                this.calendar.set(Calendar.SECOND, 0);
                                ret = new Timestamp(this.calendar.getTime().getTime());
                                ret.setNanos(0);
                            } catch (Exception e2) {
                                ret = new Timestamp(0L);
                            }
                        }
                        break;
                    case Types.CHAR:
                    case Types.LONGVARCHAR:
                    case Types.VARCHAR:
                        // Character columns use Timestamp.valueOf, which expects yyyy-mm-dd
                        // hh:mm:ss[.f...]; any other text raises IllegalArgumentException to the
                        // caller.
                        ret = Timestamp.valueOf(this.getString(cd));
                        break;
                    case Types.TIMESTAMP:
                        try {
                            this.calendar.set(Calendar.YEAR, Integer.parseInt(text.substring(0, 4)));
                            this.calendar.set(Calendar.MONTH, Integer.parseInt(text.substring(5, 7)) - 1);
                            this.calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(8, 10)));
                            // Positions 11-12, 14-15 and 17-18 hold hour, minute and second,
                            // whatever separators sit between them.
                            this.calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(text.substring(11, 13)));
                            this.calendar.set(Calendar.MINUTE, Integer.parseInt(text.substring(14, 16)));
                            this.calendar.set(Calendar.SECOND, Integer.parseInt(text.substring(17, 19)));
                            ret = new Timestamp(this.calendar.getTime().getTime());
                            // Positions 20-25 hold six fractional digits, i.e. microseconds, so
                            // "123456" becomes 123456000 nanoseconds.
                            ret.setNanos(Integer.parseInt(text.substring(20, 26)) * 1000);
                        } catch (Exception e) {
                            ret = new Timestamp(0L);
                        }
                        break;
                    default:
                        this.throwTypeError(cd);
                }
            }

            return ret;
        }
    }

   // normalises the separators to the form YYYY-MM-DD HH:MM:SS
   final String formatTimestamp(int encodingId) {
      // Needs at least seventeen chars; only the separators at 10, 13 and 16 are replaced, so the
      // date separators and any fraction are left as stored.
      char[] cc = new char[this.length];
      CharConverter.decodeChars(encodingId, this.rawData, this.offset, this.length, cc);
      cc[10] = ' ';
      cc[16] = cc[13] = ':';
      return new String(cc);
   }

   /**
    * Character data is converted by CharConverter.toBinaryBytes with cd.sqlType as its encoding
    * argument; other types throw.
    */
   public InputStream getUnicodeStream(ColumnDescriptor cd) throws SQLException {
      LobLocator theLocator = lobLocator == null ? defaultLocator : lobLocator;
      if (theLocator != null) {
         return theLocator.isNullValue() ? null : theLocator.openStream();
      } else if (this.rawData != null && !this.isNull) {
         switch (cd.getSqlType()) {
            case Types.CHAR: 
            case Types.LONGVARCHAR:
            case Types.VARCHAR: 
                return new ByteArrayInputStream(CharConverter.toBinaryBytes(cd.sqlType, this.rawData, this.offset, this.length));
            default: 
                this.throwTypeError(cd);
         }
      }
      return null;
   }

   /**
    * Throws on every call with SQLSTATE IM001 and a message naming the type code and name, so
    * statements after a call to it are never run.
    */
   private void throwTypeError(ColumnDescriptor cd) throws SQLException {
      String sqlState = "IM001";
      String message = "getXXX cannot be used to get type " + cd.getSqlType() + " (" + cd.getTypeName() + ").";

      throw new Db2Exception(message, sqlState);
   }

   /**
    * A locator's own null flag takes precedence over the flag set by readFrom.
    */
   final boolean isNull() {
      LobLocator theLocator = lobLocator == null ? defaultLocator : lobLocator;
      return theLocator != null ? theLocator.isNullValue() : this.isNull;
   }

   /**
    * Must be called once per row before any getter, since it replaces the slice, the null flag and
    * intValue from the stream.
    */
   public void readFrom(ConnectionHandle con, ColumnDescriptor cd, boolean headerFlag) throws SQLException, IOException {
      try {
         this.headerFlag = headerFlag;
         // Starts from the declared length; columns with flag 2 replace it with a length read from
         // the stream.
         this.length = cd.getLength();
         int start = 0;
         this.isNull = false;
         // Both are reset first so a null or zero-length value never exposes the previous row's
         // bytes.
         this.rawData = null;

         // a flag value of 255 marks a null column
         int flag;
         if (cd.isLongFormat()) {
            flag = 0;
            if (cd.hasFlag(1)) {
               // In the long format the null indicator is the high bit (0x80) of one byte, mapped
               // onto the same 255 null marker as the short format.
               if ((con.read() & 0x80) == 128) {
                  flag = 255;
               } else {
                  flag = 0;
               }
            }
         } else {
            if (this.headerFlag) {
               // A header byte other than 255 introduces an SQLCA; readSqlca returns only for SQL
               // code 0, otherwise it throws.
               if (con.read() != 255) {
                  readSqlca(con, cd, this.context.statement);
               }
               // One more byte follows the header in both cases and is skipped.
               con.skip(1);
            }

            flag = 0;
            if (cd.hasFlag(1)) {
               // In the short format the indicator byte itself is compared with 255.
               flag = con.read();
            }
         }

         if (flag == 255) {
            this.isNull = true;
         } else {
            if (cd.hasFlag(2)) {
               this.length = con.readLength();
            }

            if (this.length != 0) {
               // Scrollable statements get a private copy starting at offset 0; otherwise the
               // slice points into the connection buffer at its current offset without copying.
               if (this.context.statement.scrollable) {
                  this.rawData = new byte[this.length];
                  this.offset = 0;
                  start = 0;
                  con.readFully(this.rawData, 0, this.length);
               } else {
                  this.rawData = con.buffer;
                  start = this.offset = con.offset;
                  // Skipping advances the connection past this column so the next column's read
                  // starts after it.
                  con.skip(this.length);
               }

               switch (cd.getSqlType()) {
                  case Types.BIT:
                  case Types.BOOLEAN:
                     // BIT and BOOLEAN store 1 for any non-zero first byte; TINYINT stores the
                     // byte unsigned, 0 to 255.
                     this.intValue = this.rawData[start] != 0 ? 1 : 0;
                     break;
                  case Types.TINYINT:
                     this.intValue = this.rawData[start] & 255;
                     break;
                  case Types.LONGVARCHAR:
                  case Types.CHAR:
                  case Types.VARCHAR:
                     if (this.charBuf == null) {
                        this.charBuf = new char[cd.getLength()];
                     }

                     // Grows the decode buffer when a value is longer than any seen before, so
                     // decodes in getString and getCharacterStream have room.
                     if (this.charBuf.length < this.length) {
                        this.charBuf = new char[this.length];
                     }
                     break;
                  case Types.INTEGER:
                     // INTEGER and SMALLINT use reversed byte order only for format 3; BIGINT is
                     // not decoded here but on demand in getLong.
                     this.intValue = readInt(this.rawData, this.offset, cd.format == 3);
                     break;
                  case Types.SMALLINT:
                     this.intValue = readShort(this.rawData, this.offset, cd.format == 3);
                     break;
                  case Types.BLOB:
                  case Types.CLOB:
                     // LOB lengths are always read with the first byte most significant, whatever
                     // the column format.
                     this.intValue = readInt(this.rawData, this.offset, false);
                     break;
                  default:
                     break;
               }
            }
         }
      } catch (IOException e) {
         // The rethrown exception carries only the original message, not the original exception or
         // its stack.
         throw new IOException(e.getMessage());
      }
   }

   /**
    * Supplies the complete LOB content so that getBlob and getClob return in-memory objects
    * instead of lazy ones.
    */
   void setLobData(byte[] lobBytes) {
      this.lobBytes = lobBytes;
   }

   /**
    * Reads an SQLCA and then returns only when the SQL code is 0; every other code, or any parse
    * failure, ends in an exception.
    */
   private static final void readSqlca(ConnectionHandle con, ColumnDescriptor cd, DB2Statement statement) throws SQLException, IOException {
      int sqlCode = -1;
      String errMsg = null;

      String sqlState;
      try {
         // The byte order follows the column format (3, QTDSQLX86: little-endian). If the read
         // fails, sqlCode stays -1 and is treated as an error.
         sqlCode = cd.format == 3 ? con.readIntLittle() : con.readIntBig();
      } catch (Exception e) {
      }
      
      try {
         // SQLSTATE is read as five chars and SQLERRP as eight, both in the column's encoding.
         sqlState = con.readString(cd.encodingId, 5);
         String sqlErrP = con.readString(cd.encodingId, 8);
         // At trace level 5 or higher the three fields are traced for every code except 100.
         if (statement != null && statement.connection.getTraceLevel() >= 5 && (sqlCode < 0 || sqlCode != 100)) {

            statement.connection.trace(new StringBuffer(".sqlCode  = ").append(sqlCode).append(" ").append("\"").append(Db2SqlUtil.sqlCodeMessage(sqlCode)).append("\"").toString());
            statement.connection.trace(new StringBuffer(".sqlState = ").append("\"").append(sqlState).append("\"").toString());
            statement.connection.trace(new StringBuffer(".sqlErrP  = ").append("\"").append(sqlErrP).append("\"").toString());
         }

         // A 255 byte here means no further SQLCA fields follow; otherwise the rest of the
         // structure is read field by field.
         if (con.read() != 255) {
            if (!statement.connection.db2v81) {
               // These 18 bytes are read only when db2v81 is false; when it is true a
               // length-prefixed block is read later instead.
               con.readBytes(statement.connection.serverCcsidSbc, 18);
            }
            // six sqlerrd values, skipped
            if (statement.connection.warningCount == 3) {
               // warningCount == 3 selects first-byte-most-significant reads for the six values;
               // any other count reads them in reversed order.
               con.readIntBig();
               con.readIntBig();
               con.readIntBig();
               con.readIntBig();
               con.readIntBig();
               con.readIntBig();
            } else {
               con.readIntLittle();
               con.readIntLittle();
               con.readIntLittle();
               con.readIntLittle();
               con.readIntLittle();
               con.readIntLittle();
            }

            // Eleven single bytes are consumed and discarded.
            con.read();
            con.read();
            con.read();
            con.read();
            con.read();
            con.read();
            con.read();
            con.read();
            con.read();
            con.read();
            con.read();

            if (statement.connection.db2v81) {
               int sz = con.readLength();
               con.readBytes(statement.connection.serverCcsidSbc, sz);
            }

            // read SQLERRM tokens string
            int sqlErrmTokensLen = con.readLength();
            if (sqlErrmTokensLen > 0) {
               errMsg = con.readString(cd.encodingId, sqlErrmTokensLen);
               statement.connection.trace(new StringBuffer("sqlErrM_S 1  = \"").append(errMsg).append("\"").toString());
            }

            // read the second SQLERRM string
            int sqlErrmLen = con.readLength();
            // When both strings are present the second replaces the first as errMsg, so the
            // SQLException carries the later one.
            if (sqlErrmLen > 0) {
               errMsg = con.readString(cd.encodingId, sqlErrmLen);
               statement.connection.trace(new StringBuffer("sqlErrM_S 2  = \"").append(errMsg).append("\"").toString());
            }

            if (statement.connection.db2v81) {
                // With db2v81 padding is skipped once, and a second time for codes 100 and 222.
                con.skipPadding();

                if (sqlCode == 100 || sqlCode == 222) {
                    con.skipPadding();
                }
            }

         }
      } catch (Exception e) {
          // Any failure while reading these fields becomes IOException("EOF2"), the same signal
          // used for a non-error end below.
          throw new IOException("EOF2");
      }
      // negative codes are errors; any other non-zero code ends the stream
      if (sqlCode == 0) {
         return;
      }

      if (sqlCode < 0) {
         // Negative codes become an SQLException carrying errMsg, the SQLSTATE and the code as
         // vendor code.
         throw new SQLException(errMsg, sqlState, sqlCode);
      }

      if (sqlCode == 222) {
          // Code 222 gets its own IOException message so callers can tell it apart from code 100
          // and other positive codes, which end as "EOF2".
          throw new IOException("SQLCODE222");
      }
      throw new IOException("EOF2");
   }
}
