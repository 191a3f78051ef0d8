package hit.db2sql;

import java.sql.SQLException;

/**
 * An error of the connection pool: a misuse of its statement cache, or the fatal I/O error a
 * pooled connection reports to its listeners.
 */
public class EMessages extends SQLException {
    public EMessages(String reason) {
        super(reason);
    }
}
