package hit.jndi.jdbccontext;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JDBCNameContextTest {
    @TempDir
    File dir;
    Context ctx;

    /** A Referenceable that is its own factory, as the driver's data sources are. */
    public static class Source implements Referenceable, ObjectFactory {
        String url;

        public Source() {
        }

        Source(String url) {
            this.url = url;
        }

        public Reference getReference() {
            return new Reference(Source.class.getName(), new StringRefAddr("ref", url), Source.class.getName(), null);
        }

        public Object getObjectInstance(Object obj, Name name, Context c, Hashtable<?, ?> env) {
            return new Source((String) ((Reference) obj).get("ref").getContent());
        }
    }

    @BeforeEach
    void open() throws NamingException {
        System.setProperty("hit.jndi.jdbccontext.binding_file", new File(dir, "bindings").getPath());
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, JDBCNameContextFactory.class.getName());
        ctx = new InitialContext(env);
        ctx.bind("jdbc/a", new Source("jdbc:db2://h:50000;rdbname=A"));
    }

    @Test
    void lookupRebuildsTheObject() throws NamingException {
        assertEquals("jdbc:db2://h:50000;rdbname=A", ((Source) ctx.lookup("jdbc/a")).url);
    }

    @Test
    void listNamesBindings() throws NamingException {
        ctx.bind("jdbc/b", new Source("b"));
        NamingEnumeration<NameClassPair> e = ctx.list("");
        assertEquals("jdbc/a", e.next().getName());
        NameClassPair b = e.next();
        assertEquals("jdbc/b", b.getName());
        assertEquals(Source.class.getName(), b.getClassName());
        assertFalse(e.hasMore());
    }

    @Test
    void renameMovesTheBinding() throws NamingException {
        ctx.rename("jdbc/a", "jdbc/c");
        assertEquals("jdbc:db2://h:50000;rdbname=A", ((Source) ctx.lookup("jdbc/c")).url);
        assertThrows(NamingException.class, () -> ctx.lookup("jdbc/a"));
    }

    @Test
    void unbindRemovesTheBinding() throws NamingException {
        ctx.unbind("jdbc/a");
        assertThrows(NamingException.class, () -> ctx.lookup("jdbc/a"));
        assertFalse(ctx.list("").hasMore());
    }

    @Test
    void secondBindOfANameRefused() {
        assertThrows(NameAlreadyBoundException.class, () -> ctx.bind("jdbc/a", new Source("other")));
    }
}
