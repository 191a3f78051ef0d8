/*
 * Implements a flat JNDI naming context whose bindings are stored one per line in a text file,
 * whose path comes from a system property or a config default. The constructor creates the file
 * with a two-line "#" header if it does not exist. bind appends a delimited line built from a
 * Referenceable's Reference. lookup finds the line by its name prefix and rebuilds the object
 * through NamingManager. unbind rewrites the file without the matching lines, and rebind and
 * rename are built from isBound, lookup, bind and unbind. The only state is the file path, so
 * every call rereads the file; subcontexts, name composition and parsing, environment changes and
 * links throw OperationNotSupportedException.
 */
package hit.jndi.jdbccontext;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.DriverManager;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

/**
 * Serialization is not supported within this class.
 */
class JDBCNameContext implements Context {
    /**
     * Path of the binding file, set once in the constructor. Every operation reads it, and list
     * and listBindings pass it to each enumeration.
     */
    String bindingFile = null;

    /**
     * The environment argument is never read; lookup passes null for it.
     */
    public JDBCNameContext(Hashtable environment)
            throws NamingException {
        DriverManager.println(
            "[hitas400] hit.jndi.jdbccontext.JDBCNameContext()");

        // The field starts as null, so this branch runs on every construction. The system property
        // wins if it is set; otherwise the config default is used.
        if (this.bindingFile == null) {
            this.bindingFile = System.getProperty(
                "hit.jndi.jdbccontext.binding_file",
                JDBCNameContextConfig.defaultBindingFile);
        }
        DriverManager.println(new StringBuffer(
            "[hitas400] binding file: \"").append(this.bindingFile)
            .append("\"")
            .toString());

        // create the binding file if it doesn't exist yet
        File file = new File(this.bindingFile);
        // Only a missing file gets the header; an existing file is used as it is. The writer
        // appends, after createNewFile has made the file empty.
        if (!file.exists()) {
            try {
                file.createNewFile();
                PrintWriter writer =
                    new PrintWriter(new BufferedWriter(new FileWriter(this.bindingFile,
                                                                      true)));
                writer.println(
                    "# This file is generated and used by hit.jndi.jdbccontext.JDBCNameContext");
                writer.println(
                    new StringBuffer(
                    "# ").append(new Date().toString()).toString());
                writer.close();
            } catch (Exception e) {
                // Any failure while creating or writing the file stops construction with a
                // NamingException that carries the message.
                e.printStackTrace();
                throw new NamingException(e.getMessage());
            }
        }
    }

    public Object addToEnvironment(String propName, Object propVal)
            throws NamingException {
        throw new OperationNotSupportedException("addToEnvironment() is not supported");
    }

    /**
     * Rejects the name if any line starts with the name plus the delimiter, then appends one line.
     * The delimiter after the name stops a prefix from matching a longer name: with name "ds", a
     * line for "ds2" does not start with "ds" plus the delimiter.
     */
    public void bind(String name, Object obj)
            throws NamingException {
        try {
            DriverManager.println(
                new StringBuffer("[hitas400] hit.jndi.jdbccontext.JDBCNameContext.bind(").append(
                name)
                .append(", ")
                .append(obj)
                .append(")")
                .toString());

            FileInputStream stream = new FileInputStream(this.bindingFile);
            BufferedReader reader =
                new BufferedReader(new InputStreamReader(stream));
            String firstForBind = name + JDBCNameContextConfig.DELIM;
            String entry = null;
            while ((entry = reader.readLine()) != null) {
                if (entry.startsWith(firstForBind)) {
                    // Already exists
                    stream.close();
                    throw new NameAlreadyBoundException(
                        new StringBuffer(
                        name).append(" has already been bound")
                        .toString());
                }
            }
            stream.close();

            // The line holds name, class name, factory class name, factory location and ref
            // content, each followed by the delimiter D, and a null field is written as the text
            // "null". A Reference with class C, no factory, no location and content X under name
            // ds gives dsDCDnullDnullDXD.
            String bindingEntry =
                name + JDBCNameContextConfig.DELIM;

            if (obj instanceof Referenceable) {
                Reference ref = ((Referenceable) obj).getReference();
                String className = ref.getClassName();
                if (className == null) {
                    className = "null";
                }
                bindingEntry +=
                    (className + JDBCNameContextConfig.DELIM);

                String factoryClassName = ref.getFactoryClassName();
                if (factoryClassName == null) {
                    factoryClassName = "null";
                }
                bindingEntry +=
                    (factoryClassName + JDBCNameContextConfig.DELIM);

                String factoryClassLocation =
                    ref.getFactoryClassLocation();
                if (factoryClassLocation == null) {
                    factoryClassLocation = "null";
                }
                bindingEntry +=
                    (factoryClassLocation + JDBCNameContextConfig.DELIM);

                // The Reference must carry a "ref" address whose content is a String. If it does
                // not, the cast or the missing address throws, and the last catch reports the
                // failure as a NamingException.
                String refContent =
                    (String) ref.get("ref").getContent();
                if (refContent == null) {
                    refContent = "null";
                }
                bindingEntry +=
                    (refContent + JDBCNameContextConfig.DELIM);

                // Opened in append mode so existing lines stay, and the new entry goes at the end.
                PrintWriter writer =
                    new PrintWriter(new BufferedWriter(new FileWriter(this.bindingFile,
                                                                      true)));
                DriverManager.println(
                    new StringBuffer(
                    "[hitas400] Add to binding file: ").append(
                    bindingEntry).toString());
                writer.println(bindingEntry);
                writer.close();
            } else {
                // Thrown as a plain Exception so that the last catch turns it into a
                // NamingException carrying this message.
                throw new Exception(
                    "Bind object must be an instance of Referenceable");
            }
        } catch (NamingException e) {
            // The NameAlreadyBoundException above, or a failure of getReference, as it is.
            throw e;
        } catch (Exception e) {
            // I/O errors and non-Referenceable objects, with the original message.
            throw new NamingException(e.getMessage());
        }
    }

    public void bind(Name name, Object obj)
            throws NamingException {
        // Only the first component of the Name is used. The same holds for every Name overload
        // below that delegates to a String version.
        bind(name.get(0), obj);
    }

    /**
     * Nothing to release, because every method opens and closes the file itself.
     */
    public void close()
            throws NamingException {
    }

    public String composeName(java.lang.String name,
                              java.lang.String prefix)
            throws NamingException {
        throw new OperationNotSupportedException("composeName(Name name, Object obj) not supported");
    }

    public Name composeName(Name name, Name prefix)
            throws NamingException {
        throw new OperationNotSupportedException("composeName(Name name, Name name1) not supported");
    }

    public javax.naming.Context createSubcontext(String name)
            throws NamingException {
        throw new OperationNotSupportedException("createSubcontext(String s) not supported");
    }

    public javax.naming.Context createSubcontext(Name name)
            throws NamingException {
        throw new OperationNotSupportedException("createSubcontext(Name name) not supported");
    }

    public void destroySubcontext(java.lang.String name)
            throws NamingException {
        throw new OperationNotSupportedException("destroySubcontext(String s) not supported");
    }

    public void destroySubcontext(Name name)
            throws NamingException {
        throw new OperationNotSupportedException("destroySubcontext(Name name) not supported");
    }

    public Hashtable getEnvironment()
            throws NamingException {
        // Returns a fresh empty table on each call, since no environment is stored.
        return new Hashtable(5, 0.75F);
    }

    public String getNameInNamespace()
            throws NamingException {
        throw new OperationNotSupportedException("getNameInNamespace() not supported");
    }

    public NameParser getNameParser(String name)
            throws NamingException {
        throw new OperationNotSupportedException("getNameParser(String s) not supported");
    }

    public NameParser getNameParser(Name name)
            throws NamingException {
        throw new OperationNotSupportedException("getNameParser(Name name) not supported");
    }

    public Reference getReference()
            throws Exception {
        throw new OperationNotSupportedException("getReference() not supported");
    }

    /**
     * Not part of Context, and it throws IOException directly, which rebind wraps. An empty name
     * returns false without opening the file.
     */
    public boolean isBound(String name)
            throws IOException {
        boolean isBound = false;

        DriverManager.println(
            new StringBuffer("[hitas400] hit.jndi.jdbccontext.JDBCNameContext.isBound(").append(
            name)
            .append(")")
            .toString());

        if (name.length() != 0) {
            FileInputStream stream = new FileInputStream(this.bindingFile);
            BufferedReader reader =
                new BufferedReader(new InputStreamReader(stream));
            String firstForBind = name + JDBCNameContextConfig.DELIM;
            String entry = null;
            while ((entry = reader.readLine()) != null) {
                if (entry.startsWith(firstForBind)) {
                    isBound = true;
                    break;
                }
            }
            stream.close();
        }

        return isBound;
    }

    public NamingEnumeration list(String name)
            throws NamingException {
        // The name argument is ignored. The enumeration covers every non-"#" line of the file and
        // yields names with class names only.
        return new JDBCNameEnumeration(this.bindingFile, true);
    }

    public NamingEnumeration list(Name name)
            throws NamingException {
        return list(name.get(0));
    }

    public NamingEnumeration listBindings(String name)
            throws NamingException {
        // Like list, but each element is a Binding whose object is built from its line.
        return new JDBCNameEnumeration(this.bindingFile, false);
    }

    public NamingEnumeration listBindings(Name name)
            throws NamingException {
        return listBindings(name.get(0));
    }

    public Object lookup(String name)
            throws NamingException {
        DriverManager.println(
            new StringBuffer("[hitas400] hit.jndi.jdbccontext.JDBCNameContext.lookup(").append(
            name)
            .append(")")
            .toString());

        // An empty name returns a new context
        if (name.length() == 0) {
            // The new context takes its file path the same way this one did.
            return new JDBCNameContext(null);
        }

        Object object = null;
        try (FileInputStream stream = new FileInputStream(this.bindingFile)) {
            BufferedReader reader =
                new BufferedReader(new InputStreamReader(stream));
            // Only the first matching line is used; any later duplicates are ignored.
            String firstForName = name + JDBCNameContextConfig.DELIM;
            String entry = null;
            while ((entry = reader.readLine()) != null) {
                if (entry.startsWith(firstForName)) {
                    // StringTokenizer treats each delimiter character as a separator and skips
                    // empty tokens, so the trailing delimiter yields no extra token. A line with
                    // fewer than five fields makes nextToken throw, and the catch below reports
                    // that as a NamingException.
                    StringTokenizer st =
                        new StringTokenizer(entry, JDBCNameContextConfig.DELIM);
                    // Throw away first token
                    st.nextToken();
                    String className = st.nextToken();
                    String factoryClassName = st.nextToken();
                    String factoryClassLocation = st.nextToken();
                    String refContent = st.nextToken();

                    // The factory class name and location are turned back into null; the other
                    // fields go to the Reference as read.
                    if (factoryClassName.equals("null")) {
                        factoryClassName = null;
                    }
                    if (factoryClassLocation.equals("null")) {
                        factoryClassLocation = null;
                    }

                    // Construct the object with ref info
                    object =
                            NamingManager.getObjectInstance(
                            new Reference(className, new StringRefAddr("ref", refContent), factoryClassName, factoryClassLocation),
                            null,
                            this,
                            null);

                    // Done looking
                    break;
                }
            }
        } catch (Exception e) {
            // I/O errors, malformed lines and factory exceptions all end up here, after
            // try-with-resources has closed the stream.
            throw new NamingException(e.getMessage());
        }

        // Reached when no line matched, or when the factory returned null for a matching line;
        // both cases are reported as not found.
        if (object == null) {
            throw new NameNotFoundException(
                new StringBuffer(
                "\"").append(name).append("\" not found")
                .toString());
        }
        return object;
    }

    public Object lookup(Name name)
            throws NamingException {
        return lookup(name.get(0));
    }

    public Object lookupLink(String name)
            throws NamingException {
        throw new OperationNotSupportedException("lookupLink() is not supported");
    }

    public Object lookupLink(Name name)
            throws NamingException {
        return lookupLink(name.get(0));
    }

    public void rebind(String name, Object obj)
            throws NamingException {
        DriverManager.println(
            new StringBuffer(
            "[hitas400] hit.jndi.jdbccontext.JDBCNameContext.rebind(").append(
            name).append(", ").append(obj).append(")").toString());

        try {
            // Unbind then bind is not one step. If bind fails, the file is written back as it was,
            // so the old binding stays.
            byte[] before = Files.readAllBytes(Paths.get(this.bindingFile));
            // The check is needed because unbind throws for a missing name. Without it, rebinding
            // a name that was never bound would fail.
            if (isBound(name)) {
                unbind(name);
            }
            try {
                bind(name, obj);
            } catch (NamingException ne) {
                Files.write(Paths.get(this.bindingFile), before);
                throw ne;
            }
        } catch (IOException ioe) {
            // Covers failures reading the file, from isBound, or writing the saved bytes back.
            throw new NamingException(ioe.getMessage());
        }
    }

    public void rebind(Name name, Object obj)
            throws NamingException {
        rebind(name.get(0), obj);
    }

    public Object removeFromEnvironment(java.lang.String propName)
            throws NamingException {
        throw new OperationNotSupportedException("removeFromEnvironment() is not supported");
    }

    public void rename(java.lang.String oldname,
                       java.lang.String newname)
            throws NamingException {
        DriverManager.println(
            new StringBuffer(
            "[hitas400] hit.jndi.jdbccontext.JDBCNameContext.rename(").append(
            oldname).append(", ").append(newname).append(")").toString());

        // lookup throws when the name is missing, so obj holds the built object here. The new line
        // is written before the old one is removed, so if bind fails, for instance because newname
        // is taken or the object is not Referenceable, oldname stays bound.
        Object obj = lookup(oldname);
        if (obj != null) {
            bind(newname, obj);
            unbind(oldname);
        } else {
            throw new NamingException(
                new StringBuffer("\"").append(oldname).append("\" not found").toString());
        }
    }

    public void rename(Name oldname, Name newname)
            throws NamingException {
        // Only the first component of each Name is used.
        rename(oldname.get(0), newname.get(0));
    }

    /**
     * Reads all lines, drops every line that starts with the name plus the delimiter, and rewrites
     * the rest in order. Header lines and other bindings are kept.
     */
    public void unbind(String name)
            throws NamingException {
        DriverManager.println(
            new StringBuffer("[hitas400] hit.jndi.jdbccontext.JDBCNameContext.unbind(").append(
            name)
            .append(")")
            .toString());
        try {
            FileInputStream stream = new FileInputStream(this.bindingFile);
            BufferedReader reader =
                new BufferedReader(new InputStreamReader(stream));
            Vector bindings = new Vector();
            boolean found = false;
            String firstForName = name + JDBCNameContextConfig.DELIM;
            String entry = null;
            while ((entry = reader.readLine()) != null) {
                if (entry.startsWith(firstForName)) {
                    found = true;
                } else {
                    bindings.add(entry);
                }
            }
            stream.close();
            // This exception is caught by the catch below and rethrown as a new NamingException
            // with the same message. The file is left untouched because nothing has been written
            // yet.
            if (!found) {
                throw new NamingException(
                    new StringBuffer(
                    "\"").append(name).append("\" not found")
                    .toString());
            }
            // Opened without append, so the file is truncated and then fully rewritten from the
            // kept lines.
            PrintWriter writer =
                new PrintWriter(new BufferedWriter(new FileWriter(this.bindingFile)));
            for (int i = 0; i < bindings.size(); i++) {
                writer.println((String) bindings.get(i));
            }
            writer.close();
        } catch (Exception e) {
            throw new NamingException(e.getMessage());
        }
    }

    public void unbind(Name name)
            throws NamingException {
        unbind(name.get(0));
    }
}
