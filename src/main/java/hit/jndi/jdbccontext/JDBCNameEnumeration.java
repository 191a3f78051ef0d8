/*
 * Enumerates the file-backed context's bindings from a snapshot of the file taken once in the
 * constructor, skipping lines that start with "#". Each call to next parses the next stored line
 * and returns either a NameClassPair or a Binding with an object built through NamingManager,
 * depending on the flag given at construction. The position advances by one per call, and close
 * jumps it to the end. Changes to the file after construction are not seen.
 */
package hit.jndi.jdbccontext;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.DriverManager;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

/**
 * Loads all the data from the binding file and performs enumeration
 * on top of that internally.
 *
 * This class cannot be serialized.
 */
public class JDBCNameEnumeration
        implements NamingEnumeration {
    /**
     * Raw lines from the file, kept in file order.
     */
    private Vector entries;
    private int size;
    /**
     * Index of the next line to return, from 0 up to size.
     */
    private int position;
    /**
     * When true, next returns a NameClassPair; when false, it returns a Binding.
     */
    private boolean keysOnly;

    JDBCNameEnumeration(String aBindingFile, boolean keys)
            throws NamingException {
        DriverManager.println(
            "[hitas400] hit.jndi.jdbccontext.JDBCNameEnumeration()");

        this.keysOnly = keys;
        try {
            FileInputStream stream = new FileInputStream(aBindingFile);
            BufferedReader reader =
                new BufferedReader(new InputStreamReader(stream));

            this.entries = new Vector();
            String entry = null;
            while ((entry = reader.readLine()) != null) {
                // The header lines written by the context start with "#" and are skipped. Blank
                // lines are kept and fail later, when next parses them.
                if (!entry.startsWith("#")) {
                    this.entries.add(entry);
                }
            }
            stream.close();
            this.size = this.entries.size();
            this.position = 0;
        } catch (Exception e) {
            throw new NamingException(e.getMessage());
        }
    }

    public void close()
            throws NamingException {
        // Moves the position to the end so that hasMore returns false; the loaded lines remain in
        // memory.
        this.position = this.size;
    }

    /**
     * Checks the in-memory entries only.
     */
    public boolean hasMore()
            throws NamingException {
        return this.size > 0 && this.position < this.size;
    }

    /**
     * Adapts to Enumeration, which cannot throw checked exceptions, so any failure reads as no
     * more elements.
     */
    public boolean hasMoreElements() {
        try {
            return hasMore();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns a NameClassPair when only names were requested,
     * otherwise a Binding holding the constructed object.
     */
    public Object next()
            throws NamingException {
        if (!hasMore()) {
            // This exception is unchecked and thrown outside the try, so it is not wrapped;
            // nextElement turns it into null.
            throw new NoSuchElementException();
        }

        try {
            String name = null;
            String className = null;
            String factoryClassName = null;
            String factoryClassLocation = null;
            String refContent = null;

            // The position advances before parsing, so a line that fails to parse is not retried
            // on the next call.
            String entry = (String) this.entries.get(this.position++);
            StringTokenizer st =
                new StringTokenizer(entry, JDBCNameContextConfig.DELIM);
            name = st.nextToken();
            className = st.nextToken();

            if (this.keysOnly) {
                // Only the first two fields are needed here, so a line holding just a name and a
                // class still yields a pair.
                return new NameClassPair(name, className);
            }

            // We need to create the object, so more tokens required
            factoryClassName = st.nextToken();
            factoryClassLocation = st.nextToken();
            refContent = st.nextToken();

            // Only the location is turned back into null here. The class name and factory class
            // name are passed as read.
            if (factoryClassLocation.equals("null")) {
                factoryClassLocation = null;
            }

            // Unlike lookup in the context, this call passes a null name context.
            Object object =
                    NamingManager.getObjectInstance(
                    new Reference(className, new StringRefAddr("ref", refContent), factoryClassName, factoryClassLocation),
                    null,
                    null,
                    null);

            return new Binding(name, object);
        } catch (Exception e) {
            throw new NamingException(e.getMessage());
        }
    }

    public Object nextElement() {
        try {
            return next();
        } catch (Exception e) {
            // Any failure, including reaching the end, yields null rather than an exception.
            return null;
        }
    }
}
