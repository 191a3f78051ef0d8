package hit.db2sql;

import java.sql.SQLException;

/**
 * Thrown by the connection pool for a misuse of its statement cache.
 */
public class EMessages extends SQLException {
    public EMessages(String reason) {
        super(reason);
    }
}
