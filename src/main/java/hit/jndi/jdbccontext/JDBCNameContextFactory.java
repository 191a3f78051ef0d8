package hit.jndi.jdbccontext;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Name this class as Context.INITIAL_CONTEXT_FACTORY to reach the file-based naming context.
 */
public class JDBCNameContextFactory implements InitialContextFactory {
    public Context getInitialContext(Hashtable environment) throws NamingException {
        return new JDBCNameContext(environment);
    }
}
