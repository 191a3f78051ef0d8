package hit.db2sql;

import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * A savepoint set through the connection. An unnamed one gets an id and the generated name
 * HIT_SAVEPOINT_<id>, which the connection splices into its SAVEPOINT, RELEASE and ROLLBACK TO
 * statements.
 */
class Db2Savepoint implements Savepoint
{
    private static int lastId = 0;

    private final int id;

    private final String name;

    private boolean active = true;

    Db2Savepoint(String name)
    {
        synchronized (Db2Savepoint.class)
        {
            this.id = ++lastId;
        }

        this.name = name;
    }

    String getName()
    {
        return this.name != null ? this.name : "HIT_SAVEPOINT_" + this.id;
    }

    boolean isActive()
    {
        return this.active;
    }

    void setActive(boolean active)
    {
        this.active = active;
    }

    public int getSavepointId() throws SQLException
    {
        if (this.name != null)
        {
            throw new SQLException("Savepoint is named");
        }

        return this.id;
    }

    public String getSavepointName() throws SQLException
    {
        if (this.name == null)
        {
            throw new SQLException("Savepoint is not named");
        }

        return this.name;
    }

    public String toString()
    {
        return getName();
    }
}
