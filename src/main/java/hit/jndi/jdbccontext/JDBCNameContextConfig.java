package hit.jndi.jdbccontext;

/**
 * Settings of the file-based naming context.
 */
public class JDBCNameContextConfig {
    /** Used when the system property hit.jndi.jdbccontext.binding_file is not set. */
    public static String defaultBindingFile = "jdbccontext.bindings";

    /** Ends each field of a binding line; it must not occur in names or reference contents. */
    public static String DELIM = "|";
}
