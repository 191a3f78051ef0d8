/*
 * Serves JDBC Clob reads from one String, built from the given chars by the char-array constructor
 * or taken as it is by the other constructor. Every read goes through text(), so each read fails
 * once free() has cleared it, and every write method throws. Each range is checked against the
 * text before a substring or reader is made.
 */
package hit.db2sql;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;

/**
 * A read-only Clob over text held in memory. The constructor copies its range, since ColumnValue
 * reuses the array it passes. Positions are 1-based, as in JDBC.
 */
class CharArrayClob implements Clob
{
    /**
     * Null after free(); text() turns any later read into an SQLException.
     */
    private String text;

    CharArrayClob(char[] chars, int offset, int count)
    {
        this(new String(chars, offset, count));
    }

    CharArrayClob(String text)
    {
        this.text = text;
    }

    private String text() throws SQLException
    {
        if (this.text == null)
        {
            throw new SQLException("Clob has been freed");
        }

        return this.text;
    }

    public long length() throws SQLException
    {
        return text().length();
    }

    /**
     * pos may be one past the end, giving ""; fewer characters come back when the value ends
     * first.
     */
    public String getSubString(long pos, int len) throws SQLException
    {
        String s = text();

        if ((pos < 1) || (pos > s.length() + 1) || (len < 0))
        {
            throw new SQLException("Invalid position " + pos + " or length " + len);
        }

        // The end index is worked out in long and capped at the length: for "hello", pos 4 and len
        // 10 give substring(3, 5) = "lo", and pos 6 with any len gives "".
        return s.substring((int) pos - 1, (int) Math.min(s.length(), pos - 1 + len));
    }

    public Reader getCharacterStream() throws SQLException
    {
        return new StringReader(text());
    }

    public Reader getCharacterStream(long pos, long len) throws SQLException
    {
        String s = text();

        // Unlike getSubString, the whole range must lie inside the text: for "hello", pos 4 and
        // len 3 reach 6, which exceeds 5 and throws.
        if ((pos < 1) || (len < 0) || (pos - 1 + len > s.length()))
        {
            throw new SQLException("Invalid position " + pos + " or length " + len);
        }

        return new StringReader(s.substring((int) pos - 1, (int) (pos - 1 + len)));
    }

    public InputStream getAsciiStream() throws SQLException
    {
        // String.getBytes replaces each char that US-ASCII cannot hold with '?'.
        return new ByteArrayInputStream(text().getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * The 1-based position at or after start where searchstr begins, or -1.
     */
    public long position(String searchstr, long start) throws SQLException
    {
        if (start < 1)
        {
            throw new SQLException("Invalid position " + start);
        }

        // indexOf is 0-based, so a match is shifted back to 1-based: "lo" in "hello" from start 1
        // is found at 3 and returned as 4.
        int i = text().indexOf(searchstr, (int) start - 1);

        return i < 0 ? -1 : i + 1;
    }

    public long position(Clob searchstr, long start) throws SQLException
    {
        // Reads all of the other Clob from position 1, with its length cast to int.
        return position(searchstr.getSubString(1L, (int) searchstr.length()), start);
    }

    public int setString(long pos, String str) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public OutputStream setAsciiStream(long pos) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public Writer setCharacterStream(long pos) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void truncate(long len) throws SQLException
    {
        throw new SQLException("Method not supported");
    }

    public void free() throws SQLException
    {
        // May be called more than once.
        this.text = null;
    }
}
